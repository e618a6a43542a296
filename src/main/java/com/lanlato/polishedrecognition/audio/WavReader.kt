/*
 * Parses a RIFF/WAVE byte array chunk by chunk, keeping the rate from "fmt " and a copy of the
 * "data" payload, and throws IOException instead of returning a partial result.
 */
package com.lanlato.polishedrecognition.audio

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Reads a RIFF/WAVE file's sample rate and PCM payload.
 */
object WavReader {

    /** A read WAV: the rate from its "fmt " chunk and the payload of its "data" chunk. */
    class Wav(val sampleRate: Int, val data: ByteArray)

    /**
     * Walks the chunks of [bytes] (each padded to an even size). Throws [IOException] when
     * [bytes] is no RIFF/WAVE, lacks "fmt " or "data", or holds a chunk that runs past the end.
     */
    @Throws(IOException::class)
    fun read(bytes: ByteArray): Wav {
        if (bytes.size < 12 || tag(bytes, 0) != "RIFF" || tag(bytes, 8) != "WAVE") {
            throw IOException("Not a RIFF/WAVE file")
        }
        val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        var sampleRate: Int? = null
        var data: ByteArray? = null
        var pos = 12
        while (pos + 8 <= bytes.size) {
            val id = tag(bytes, pos)
            // Chunk sizes are unsigned 32-bit, so they are widened to Long; the bounds check below
            // then cannot overflow, and the later toInt calls stay in range because start + size
            // already fits in the array.
            val size = buf.getInt(pos + 4).toLong() and 0xFFFFFFFFL
            val start = pos + 8
            if (start + size > bytes.size) throw IOException("Chunk '$id' runs past the end")
            when (id) {
                "fmt " -> {
                    if (size < 16) throw IOException("Chunk 'fmt ' is too short")
                    // The rate sits 4 bytes into the chunk, after the format and channel fields;
                    // only it is read.
                    sampleRate = buf.getInt(start + 4)
                }
                "data" -> data = bytes.copyOfRange(start, start + size.toInt())
            }
            // An odd size skips one pad byte, so a 3-byte chunk advances pos by 8 + 3 + 1 = 12; a
            // repeated chunk id overwrites the earlier value.
            pos = start + size.toInt() + (size and 1L).toInt()
        }
        return Wav(
            sampleRate ?: throw IOException("Missing 'fmt ' chunk"),
            data ?: throw IOException("Missing 'data' chunk")
        )
    }

    private fun tag(bytes: ByteArray, at: Int) = String(bytes, at, 4, Charsets.US_ASCII)
}
