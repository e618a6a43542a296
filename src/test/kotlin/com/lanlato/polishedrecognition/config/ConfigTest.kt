/*
 * Checks retention position mapping and fragment sizing from settings: the manual override, the
 * fitted and stepwise size, the compressed-audio profile choice, and each case that yields no
 * size.
 */
package com.lanlato.polishedrecognition.config

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull

class ConfigTest {
    private val url = "http://localhost:9000/v1"

    /**
     * Each call writes a fresh temp file, so every SettingsStore below starts from its own JSON.
     */
    private fun settingsFile(json: String): File =
        File.createTempFile("settings", ".json").apply { writeText(json) }

    /** Settings with the local provider, one profile under [contentType] and [extra] fields. */
    private fun withProfile(profile: String, contentType: String = "audio/wav", compress: Boolean = false, extra: String = "") =
        settingsFile(
            """{$extra "sttProvider": {"baseUrl": "$url", "model": "m"}, "compressAudio": $compress,
               "sttProfiles": {"$url": {"m": {"$contentType": $profile}}}}"""
        )

    /** Samples on elapsedMs = 4000 + 0.2 × durationMs: a 5 s fragment. */
    private val onLine = """"samples": [{"durationMs": 10000, "elapsedMs": 6000}, {"durationMs": 20000, "elapsedMs": 8000}]"""

    @Test
    fun `retention positions label, clamp and round down`() {
        // Position 1 reads "1 hour" and 7 maps to seven days of seconds; out-of-range positions
        // clamp, -3 to no retention and 99 to the 50-year top.
        assertEquals("1 hour", EvidenceRetention.labelFor(1))
        assertEquals(86400L * 7, EvidenceRetention.secondsFor(7))
        assertEquals("No retention", EvidenceRetention.labelFor(-3))
        assertEquals("50 years", EvidenceRetention.labelFor(99))
        assertEquals(86400L * 365 * 50, EvidenceRetention.secondsFor(99))
        // Seconds map back to a position: 7200 and even 1 give 1, only 0 gives 0, and
        // Long.MAX_VALUE gives MAX_POSITION.
        assertEquals(1, EvidenceRetention.positionFor(7200))
        assertEquals(1, EvidenceRetention.positionFor(1))
        assertEquals(0, EvidenceRetention.positionFor(0))
        assertEquals(EvidenceRetention.MAX_POSITION, EvidenceRetention.positionFor(Long.MAX_VALUE))
    }

    @Test
    fun `override decides without touching the profile`() {
        // An override of 2.5 is returned as is; 0.5 is under the one-second floor and yields null,
        // not the fitted 5.0.
        for ((override, expected) in listOf(2.5 to 2.5, 0.5 to null)) {
            val file = withProfile("{$onLine}", extra = "\"fragmentSecondsOverride\": $override,")
            val before = file.readText()
            assertEquals(expected, SttFragmentSizer(SettingsStore(file)).fragmentSeconds())
            // The unchanged text shows no write happens when the override decides.
            assertEquals(before, file.readText())
        }
    }

    @Test
    fun `fitted size is applied stepwise and saved`() {
        val file = withProfile("{$onLine}")
        // With no lastAppliedSeconds the fitted 5.0 is applied directly.
        assertEquals(5.0, SttFragmentSizer(SettingsStore(file)).fragmentSeconds())

        val farOff = withProfile("{$onLine, \"lastAppliedSeconds\": 12.0}")
        // From 12.0 toward 5.0 the move is capped at one second, giving 11.0, which is written
        // back; a new store on the same file then steps to 10.0.
        assertEquals(11.0, SttFragmentSizer(SettingsStore(farOff)).fragmentSeconds())
        assertEquals(11.0, SettingsStore(farOff).sttProfile(url, "m", "audio/wav")?.lastAppliedSeconds)
        assertEquals(10.0, SttFragmentSizer(SettingsStore(farOff)).fragmentSeconds())

        // A fit under one second is floored to it.
        val fast = withProfile("""{"samples": [{"durationMs": 1000, "elapsedMs": 300}, {"durationMs": 3000, "elapsedMs": 700}]}""")
        // This fit gives rate 0.2 and overhead 100 ms, so 0.125 s, floored to 1.0.
        assertEquals(1.0, SttFragmentSizer(SettingsStore(fast)).fragmentSeconds())
    }

    @Test
    fun `compressed audio uses the ogg profile`() {
        assertEquals(5.0, SttFragmentSizer(SettingsStore(withProfile("{$onLine}", "audio/ogg", true))).fragmentSeconds())
        // With compressAudio false the lookup uses "audio/wav", so the ogg-only profile is not
        // found.
        assertNull(SttFragmentSizer(SettingsStore(withProfile("{$onLine}", "audio/ogg", false))).fragmentSeconds())
    }

    @Test
    fun `no size without provider, profile or a usable fit`() {
        val missing = File.createTempFile("settings", ".json").apply { delete() }
        assertNull(SttFragmentSizer(SettingsStore(missing)).fragmentSeconds())
        // No file is created when nothing is sized.
        assertFalse(missing.exists())
        assertNull(SttFragmentSizer(SettingsStore(settingsFile("""{"sttProvider": {"baseUrl": "$url", "model": "m"}}"""))).fragmentSeconds())
        // One sample, equal durations with zero variance, and a rate of exactly 1.0 each make the
        // fit fail.
        val unusable = listOf(
            """{"samples": [{"durationMs": 10000, "elapsedMs": 6000}]}""",
            """{"samples": [{"durationMs": 10000, "elapsedMs": 6000}, {"durationMs": 10000, "elapsedMs": 7000}]}""",
            """{"samples": [{"durationMs": 10000, "elapsedMs": 12000}, {"durationMs": 20000, "elapsedMs": 22000}]}""",
        )
        for (profile in unusable) assertNull(SttFragmentSizer(SettingsStore(withProfile(profile))).fragmentSeconds(), profile)
    }
}
