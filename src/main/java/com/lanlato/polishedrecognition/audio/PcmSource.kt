package com.lanlato.polishedrecognition.audio

/**
 * Read-only random access into a recording's raw PCM payload (16-bit LE mono),
 * offsets relative to the start of the PCM data (after the WAV header).
 */
interface PcmSource {
    /** Total PCM byte length. */
    fun pcmSize(): Long

    /**
     * Copy PCM bytes `[start, end)` into a fresh ByteArray.
     */
    fun copyPcmRange(start: Long, end: Long): ByteArray
}
