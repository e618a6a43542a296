package com.lanlato.polishedrecognition.audio

import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Per-cut confidence metric over the frame RMS curve: the axis is
 * k*mean + c, and the quality is the below-axis mass of the deepest
 * contiguous notch.
 */
object SilenceQuality {
    /** RMS frame length in bytes. */
    const val FRAME_BYTES = 320
    /**
     * Also half a frame in bytes, so frameCentre adds it to reach a frame's middle byte.
     */
    private const val FRAME_SAMPLES = FRAME_BYTES / 2

    /** Floor percentile of the frame levels. */
    private const val FLOOR_PERCENTILE = 5

    data class Result(
        val meanLevel: Double,
        val floorLevel: Double,
        val maxLevel: Double,
        /** k*mean + c — the axis. */
        val axis: Double,
        /** Below-axis mass, Σ(1 - level/axis): depth × wideness of the dip. */
        val quality: Double,
        /** Reported cut position (weighted centroid of the notch), byte offset. */
        val centroidOffset: Int,
        /** Actually executed cut position (centroid margin-clamped), byte offset. */
        val cutOffset: Int,
        /** False = no dip below axis ⇒ forced cut fallback. */
        val candidateFound: Boolean
    )

    private fun floorPercentile(levels: DoubleArray): Double {
        val sorted = levels.sorted()
        // ceil(p*n) - 1; n > 0 (callers guard).
        val idx = (ceil(sorted.size * FLOOR_PERCENTILE / 100.0).toInt() - 1)
            .coerceIn(0, sorted.size - 1)
        return sorted[idx]
    }

    /** Offset of a frame's centre byte. */
    private fun frameCentre(frame: Int) = frame * FRAME_BYTES + FRAME_SAMPLES

    /**
     * Measure the dip structure in [pcm]. Null when [pcm] holds no full frame.
     */
    fun evaluate(
        pcm: ByteArray,
        sampleRate: Int,
        axisK: Double,
        axisC: Double,
        marginFrames: Int
    ): Result? {
        // Trailing bytes short of a full frame are ignored.
        val n = pcm.size / FRAME_BYTES
        if (n == 0) return null
        // Per-frame RMS of 16-bit LE mono samples after a high-pass.
        val src = PcmConditioner.highPassOnly(pcm, sampleRate)
        val levels = DoubleArray(n) { f ->
            val from = f * FRAME_BYTES
            var sum = 0L
            for (i in from until from + FRAME_BYTES step 2) {
                // The high byte keeps its sign when widened while the low byte is masked, so bytes
                // 0xFF, 0xFF give -1.
                val s = (src[i + 1].toInt() shl 8) or (src[i].toInt() and 0xFF)
                // Accumulates in a Long because 160 squared samples can reach about 1.7e11, beyond
                // Int range.
                sum += s.toLong() * s
            }
            sqrt(sum.toDouble() / FRAME_SAMPLES)
        }
        val mean = levels.sum() / n
        val maxLevel = levels.max()
        val floor = floorPercentile(levels)
        val axis = axisK * mean + axisC

        // Nothing can fall below a non-positive axis ⇒ forced cut at the level minimum.
        if (axis <= 0.0) {
            return forcedResult(levels, mean, floor, maxLevel, axis)
        }

        // Deepest contiguous notch: depth × wideness = below-axis mass.
        var bestStart = -1
        var bestEnd = -1
        var bestQuality = 0.0
        var bestCentroid = 0.0
        var f = 0
        while (f < n) {
            if (levels[f] >= axis) { f++; continue }
            var quality = 0.0
            var weighted = 0.0
            val start = f
            while (f < n && levels[f] < axis) {
                // Lies in (0, 1] because RMS levels are non-negative and below the positive axis.
                val below = 1.0 - levels[f] / axis
                quality += below
                weighted += below * f
                f++
            }
            // Strict comparison keeps the earliest notch when two have equal mass.
            if (quality > bestQuality) {
                bestStart = start
                bestEnd = f
                bestQuality = quality
                bestCentroid = weighted
            }
        }
        if (bestStart < 0) return forcedResult(levels, mean, floor, maxLevel, axis)

        // Example: notch frames 10, 11, 12 with below values 0.2, 0.6, 0.2 give centroid 11.
        val centroid = bestCentroid / bestQuality
        val centroidOffset = frameCentre(centroid.roundToInt())
        // Executed cut = centroid clamped into the notch's interior
        // (never within `margin` frames of its edges).
        // A notch of at most 2*margin frames has no interior → boundary midpoint.
        val lo = bestStart + marginFrames
        val hi = bestEnd - 1 - marginFrames
        // Example: margin 2 and notch frames 10..13 give lo 12 > hi 11, so the cut is frame (10 +
        // 14) / 2 = 12.
        val cutFrame = if (lo > hi) (bestStart + bestEnd) / 2
        else centroid.roundToInt().coerceIn(lo, hi)
        return Result(
            meanLevel = mean,
            floorLevel = floor,
            maxLevel = maxLevel,
            axis = axis,
            quality = bestQuality,
            centroidOffset = centroidOffset,
            cutOffset = frameCentre(cutFrame),
            candidateFound = true
        )
    }

    private fun forcedResult(
        levels: DoubleArray,
        mean: Double,
        floor: Double,
        max: Double,
        axis: Double
    ): Result {
        // First minimum wins on ties.
        var minFrame = 0
        for (f in levels.indices) if (levels[f] < levels[minFrame]) minFrame = f
        val pos = frameCentre(minFrame)
        return Result(
            meanLevel = mean,
            floorLevel = floor,
            maxLevel = max,
            axis = axis,
            quality = 0.0,
            centroidOffset = pos,
            cutOffset = pos,
            candidateFound = false
        )
    }
}
