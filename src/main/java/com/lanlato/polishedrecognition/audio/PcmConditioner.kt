/*
 * Strips DC offset and rumble from 16-bit little-endian mono PCM ahead of measurement, using a
 * recursive first-order high-pass whose state carries from one sample to the next.
 */
package com.lanlato.polishedrecognition.audio

import kotlin.math.PI
import kotlin.math.roundToInt

/**
 * Conditions 16-bit LE mono PCM before it is measured.
 */
object PcmConditioner {
    /** High-pass cutoff: below the voice band, above DC offset and rumble. */
    const val HIGH_PASS_CUTOFF_HZ = 80.0

    /**
     * First-order high-pass over [pcm] at [HIGH_PASS_CUTOFF_HZ]. Returns a new array of the same
     * length; [pcm] is left untouched and output samples are rounded and clamped to 16 bits.
     */
    fun highPassOnly(pcm: ByteArray, sampleRate: Int): ByteArray {
        val out = pcm.copyOf()
        val rc = 1.0 / (2 * PI * HIGH_PASS_CUTOFF_HZ)
        // Example: at 16000 Hz rc is about 0.00199 s and alpha about 0.97, so each output is 0.97
        // times the previous output plus the latest sample-to-sample step.
        val alpha = rc / (rc + 1.0 / sampleRate)
        // Starting from the first sample, a constant offset filters to silence from the outset.
        var prevX = if (pcm.size >= 2) sample(pcm, 0).toDouble() else 0.0
        var prevY = 0.0
        // The bound pcm.size - 1 leaves a trailing odd byte as copied, and input under two bytes
        // comes back as a plain copy.
        for (i in 0 until pcm.size - 1 step 2) {
            val x = sample(pcm, i).toDouble()
            prevY = alpha * (prevY + x - prevX)
            prevX = x
            val y = prevY.roundToInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            out[i] = y.toByte()
            out[i + 1] = (y shr 8).toByte()
        }
        return out
    }

    private fun sample(pcm: ByteArray, i: Int) = (pcm[i + 1].toInt() shl 8) or (pcm[i].toInt() and 0xFF)
}
