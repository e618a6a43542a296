package com.lanlato.polishedrecognition.pipeline

/**
 * Result of one pipeline run; LLM debug and error fields default to null.
 */
data class PipelineOutcome(
    /** STT originaltext oder LLM-Antwort */
    val rawText: String,
    val rawMode: Boolean,
    /** LLM-Debugdaten */
    val systemPrompt: String? = null,
    val userPrompt: String? = null,
    val llmResponse: String? = null,
    /** Fehlertext bei LLM-Fehler */
    val llmError: String? = null,
)
