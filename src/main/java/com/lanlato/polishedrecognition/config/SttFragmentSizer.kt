package com.lanlato.polishedrecognition.config

/**
 * Computes the recording-fragment size in seconds, or null when no size
 * can be given. A manual override wins; otherwise the size comes from the
 * fitted latency profile of the active provider, model and encoding.
 */
class SttFragmentSizer(private val settings: SettingsStore) {

    fun fragmentSeconds(): Double? {
        // A set override always decides: values under one second yield null without consulting the
        // profile.
        settings.fragmentSecondsOverride?.let { override ->
            // Overrides below one second are ignored.
            return if (override >= 1.0f) override.toDouble() else null
        }

        val provider = settings.sttProvider ?: return null
        // Compressed and uncompressed audio keep separate profiles under this content type.
        val contentType = if (settings.compressAudio) "audio/ogg" else "audio/wav"
        val profile = settings.sttProfile(provider.baseUrl, provider.model, contentType) ?: return null
        val fit = SttLatencyProfile.fit(profile.samples) ?: return null

        // Move stepwise from the last applied size towards the fitted one, then remember it.
        val seconds = SttLatencyProfile.stepwise(profile.lastAppliedSeconds, fit.fragmentSeconds())
        // Saved so the next call steps onward from this size.
        settings.setSttProfileAppliedSeconds(provider.baseUrl, provider.model, contentType, seconds)
        return seconds
    }
}
