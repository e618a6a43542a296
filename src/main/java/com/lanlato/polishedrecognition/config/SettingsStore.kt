/*
 * Holds settings parsed once from a JSON file with Gson and exposes them read-only, except for STT
 * profile sizes, whose update rewrites the whole file from the in-memory copy.
 */
package com.lanlato.polishedrecognition.config

import com.google.gson.GsonBuilder
import java.io.File

/**
 * Settings kept in one JSON [file], read when the store is made. A missing file means the
 * defaults: no override, no provider, uncompressed audio and no profiles.
 */
class SettingsStore(private val file: File) {

    /** The file's contents; STT profiles are keyed by base URL, then model, then content type. */
    private class Data(
        val fragmentSecondsOverride: Float? = null,
        val sttProvider: SttProvider? = null,
        val compressAudio: Boolean = false,
        val sttProfiles: MutableMap<String, MutableMap<String, MutableMap<String, SttProviderProfile>>> =
            mutableMapOf(),
    )

    /**
     * Every Data parameter has a default, so Kotlin gives it a no-argument constructor and keys
     * absent from the JSON keep their defaults; a file that parses to null also falls back to
     * Data().
     */
    private val data: Data =
        if (file.isFile) file.reader().use { gson.fromJson(it, Data::class.java) } ?: Data() else Data()

    /** Manual fragment size in seconds; null when not set. */
    val fragmentSecondsOverride: Float? get() = data.fragmentSecondsOverride

    val sttProvider: SttProvider? get() = data.sttProvider

    /** Whether audio is sent compressed ("audio/ogg") rather than as WAV. */
    val compressAudio: Boolean get() = data.compressAudio

    /** The latency profile of [baseUrl], [model] and [contentType], or null. */
    fun sttProfile(baseUrl: String, model: String, contentType: String): SttProviderProfile? =
        data.sttProfiles[baseUrl]?.get(model)?.get(contentType)

    /** Sets that profile's lastAppliedSeconds, making it when absent, and writes the file back. */
    @Synchronized
    fun setSttProfileAppliedSeconds(baseUrl: String, model: String, contentType: String, seconds: Double) {
        // Empty maps are created along the way for a new base URL or model; copy keeps the
        // profile's other fields.
        val byType = data.sttProfiles.getOrPut(baseUrl) { mutableMapOf() }.getOrPut(model) { mutableMapOf() }
        byType[contentType] = (byType[contentType] ?: SttProviderProfile()).copy(lastAppliedSeconds = seconds)
        // Every field is written, not only the profile; other SettingsStore instances on the same
        // file keep their earlier snapshot until they are made again.
        file.writeText(gson.toJson(data))
    }

    private companion object {
        val gson = GsonBuilder().setPrettyPrinting().create()
    }
}
