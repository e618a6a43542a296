/*
 * Builds a whole WAV file in memory: a fixed 44-byte header for 16-bit mono PCM, then the payload
 * unchanged.
 */
package com.lanlato.polishedrecognition.audio

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Writes 16-bit mono PCM as a WAV file.
 */
object WavWriter {
    private const val HEADER_BYTES = 44

    /** The canonical 44-byte header for 16-bit mono PCM at [sampleRate], then [pcm]. */
    fun write(pcm: ByteArray, sampleRate: Int): ByteArray {
        val buf = ByteBuffer.allocate(HEADER_BYTES + pcm.size).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size counts everything after its own 8 bytes, 36 + pcm.size: 2 payload bytes
        // give 38 and a 46-byte file.
        buf.put("RIFF".toByteArray(Charsets.US_ASCII)).putInt(HEADER_BYTES - 8 + pcm.size)
        buf.put("WAVEfmt ".toByteArray(Charsets.US_ASCII)).putInt(16)
        // PCM format, one channel, the rate, bytes per second, block align 2, 16 bits.
        buf.putShort(1).putShort(1).putInt(sampleRate).putInt(sampleRate * 2).putShort(2).putShort(16)
        buf.put("data".toByteArray(Charsets.US_ASCII)).putInt(pcm.size).put(pcm)
        return buf.array()
    }
}
