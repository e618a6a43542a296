/*
 * Turns recorded duration and elapsed pairs into a least-squares line, derives the fragment size
 * at which transcription keeps pace with speech, and caps how far the applied size moves per call.
 */
package com.lanlato.polishedrecognition.config

import kotlin.math.max

/**
 * Fits an STT provider's latency to a line and sizes fragments from it.
 */
object SttLatencyProfile {
    /** Most that one applied size moves toward the fitted one, in seconds. */
    const val STEP_SECONDS = 1.0

    /** Smallest fragment size, in seconds; the override has the same floor. */
    const val MIN_FRAGMENT_SECONDS = 1.0

    /** The fitted line elapsedMs = overheadMs + rate × durationMs. */
    data class Fit(val overheadMs: Double, val rate: Double) {
        /**
         * Shortest fragment whose transcription takes no longer than it lasts, in seconds, and
         * never under [MIN_FRAGMENT_SECONDS].
         */
        fun fragmentSeconds(): Double = max(overheadMs / (1.0 - rate) / 1000.0, MIN_FRAGMENT_SECONDS)
    }

    /**
     * Least-squares fit over [samples]. Null with fewer than two samples, with no spread in
     * durationMs, or when rate ≥ 1 (transcription never keeps pace).
     */
    fun fit(samples: List<SttProfileSample>): Fit? {
        if (samples.size < 2) return null
        val meanX = samples.sumOf { it.durationMs.toDouble() } / samples.size
        val meanY = samples.sumOf { it.elapsedMs.toDouble() } / samples.size
        var sxx = 0.0
        var sxy = 0.0
        for (s in samples) {
            val dx = s.durationMs - meanX
            sxx += dx * dx
            sxy += dx * (s.elapsedMs - meanY)
        }
        if (sxx == 0.0) return null
        // The slope is covariance over variance; negative slopes pass, but rate ≥ 1 would make 1 -
        // rate zero or negative in fragmentSeconds.
        val rate = sxy / sxx
        if (rate >= 1.0) return null
        // Example: samples (10000, 6000) and (20000, 8000) give rate 0.2 and overhead 4000, so
        // fragmentSeconds is 4000 / 0.8 / 1000 = 5.0.
        return Fit(overheadMs = meanY - rate * meanX, rate = rate)
    }

    /** [targetSeconds] when nothing was applied yet, else the last size moved toward it by at most [STEP_SECONDS]. */
    fun stepwise(lastAppliedSeconds: Double?, targetSeconds: Double): Double {
        if (lastAppliedSeconds == null) return targetSeconds
        // Example: last 12.0 and target 5.0 give a -7.0 step clamped to -1.0, so 11.0.
        return lastAppliedSeconds + (targetSeconds - lastAppliedSeconds).coerceIn(-STEP_SECONDS, STEP_SECONDS)
    }
}
