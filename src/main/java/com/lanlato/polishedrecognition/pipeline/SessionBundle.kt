package com.lanlato.polishedrecognition.pipeline

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.concurrent.ConcurrentSkipListMap

/**
 * The per-session bundle: ordered fragments plus pipeline-level (After-Cut) records.
 *
 * `fragments` is keyed by fragment index and is a [ConcurrentSkipListMap], so iteration
 * via [fragments]`.values` yields index order.
 *
 * [toDto] renders the bundle into a plain DTO that Gson serializes by reflection.
 */
class SessionBundle(val sessionId: String) {

    /**
     * Keyed by fragment index. Iteration follows ascending index, not insertion order, so
     * out-of-order arrivals still serialize in sequence.
     */
    val fragments = ConcurrentSkipListMap<Int, FragmentRecord>()

    var startedAt: Long? = null
    var endedAt: Long? = null

    // ── Pipeline-level records ────────────────────────────────────────────────
    var provider: ProviderInfo? = null
    var llm: LlmPass? = null
    var result: ResultRecord? = null

    /**
     * Gson skips transient fields by default, and toDto leaves this out too, so the outcome never
     * reaches the JSON. Only the derived llm pass is written.
     */
    @Transient var pipelineOutcome: PipelineOutcome? = null
        private set

    /**
     * This is a mutable plain class rather than a data class. Every field except index starts null
     * and is left out of the JSON until set.
     */
    class FragmentRecord(
        val index: Int,
        // timing
        var startMs: Long? = null,
        var endMs: Long? = null,
        // audio
        var uploadFile: String? = null,
        var preRollMs: Long? = null,
        var stitched: Boolean? = null,
        var seamForced: Boolean? = null,
        var quality: Map<String, Any>? = null,
        // stt
        var sttRaw: String? = null,
        var sttTrimmed: String? = null,
        var echoTokens: Int? = null,
        var prompt: String? = null,
        var sttSentAt: Long? = null,
        var sttReceivedAt: Long? = null,
        // diagnostic
        var uploadBytes: Long? = null,
        var sttError: String? = null,
    )

    data class ProviderInfo(
        val sttBaseUrl: String?,
        val sttModel: String?,
        val llmBaseUrl: String?,
        val llmModel: String?,
        val rawMode: Boolean,
        val compressAudio: Boolean,
    )

    data class LlmPass(
        val rawMode: Boolean,
        val systemPrompt: String? = null,
        val userPrompt: String? = null,
        val response: String? = null,
        val error: String? = null,
    )

    data class ResultRecord(
        val rawFullText: String?,
        val finalText: String?,
        val deliveredAt: Long?,
        val deliveryKind: String?,
        val error: String? = null,
    )

    /** Get-or-create the record for [index]. */
    fun fragment(index: Int): FragmentRecord =
        fragments.getOrPut(index) { FragmentRecord(index) }

    /** Store the After-Cut outcome and derive the LLM pass from it. */
    fun recordOutcome(outcome: PipelineOutcome) {
        // Each call replaces both the outcome and llm, so the last outcome wins.
        pipelineOutcome = outcome
        llm = LlmPass(
            rawMode = outcome.rawMode,
            systemPrompt = outcome.systemPrompt,
            userPrompt = outcome.userPrompt,
            response = outcome.llmResponse,
            error = outcome.llmError,
        )
    }

    // ── DTO rendering ────────────────────────────────────────────────────────

    data class BundleJson(
        val sessionId: String,
        val startedAt: Long?,
        val endedAt: Long?,
        val provider: ProviderInfo?,
        val llm: LlmPass?,
        val result: ResultRecord?,
        val fragments: List<FragmentRecord>,
    )

    /**
     * The fragment list is a snapshot taken at call time. Records keep being mutable, and writes
     * made while rendering may or may not show up.
     */
    private fun toDto() = BundleJson(
        sessionId = sessionId,
        startedAt = startedAt,
        endedAt = endedAt,
        provider = provider,
        llm = llm,
        result = result,
        fragments = fragments.values.toList(),
    )

    /** Compact JSON of the bundle (null fields elided). */
    fun toJson(): String = gson.toJson(toDto())

    /** Pretty JSON of the bundle (null fields elided). */
    fun write(): String = pretty.toJson(toDto())

    companion object {
        /** Canonical on-disk name for the per-session bundle. */
        const val FILE_NAME = "session.json"

        // Plain reflection over the DTO — no adapters.
        private val gson = Gson()
        /**
         * This differs from gson only in whitespace. Both drop null fields.
         */
        private val pretty = GsonBuilder().setPrettyPrinting().create()
    }
}
