/*
 * Checks the audio helpers on synthetic PCM: silence evaluation on tones with and without a quiet
 * span, WAV concatenation across files, and chunk walking in WavReader, including its failures.
 */
package com.lanlato.polishedrecognition.audio

import java.io.File
import java.io.IOException
import java.nio.file.Files
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class AudioTest {
    private val rate = 16000

    /** 16-bit LE mono: a 440 Hz tone riding on [offset], one amplitude per (samples, amplitude) span. */
    private fun tone(offset: Int, vararg spans: Pair<Int, Int>): ByteArray {
        // Each span expands to n copies of its amplitude, so the sample index runs across spans
        // and the tone's phase stays continuous at span edges.
        val amps = spans.flatMap { (n, amp) -> List(n) { amp } }
        val out = ByteArray(amps.size * 2)
        amps.forEachIndexed { i, amp ->
            val s = (offset + amp * sin(2 * PI * 440 * i / rate)).roundToInt()
            // Values stay within 16 bits in these tests, so the shift-and-truncate write needs no
            // clamp.
            out[2 * i] = s.toByte()
            out[2 * i + 1] = (s shr 8).toByte()
        }
        return out
    }

    @Test
    fun `silence search cuts inside the quiet span despite a DC offset`() {
        // Quiet span: samples 8000..12800, bytes 16000..25600. Without the high-pass the offset
        // alone keeps every frame above half the mean.
        val pcm = tone(5000, 8000 to 8000, 4800 to 100, 8000 to 8000)
        // At 16000 Hz each 8000-sample span lasts half a second and the quiet one 0.3 s; offset
        // 5000 plus amplitude 8000 peaks at 13000.
        val result = assertNotNull(SilenceQuality.evaluate(pcm, rate, 0.5, 0.0, 2))
        assertTrue(result.candidateFound)
        // cutOffset is a byte offset into pcm, hence the doubled sample bounds.
        assertTrue(result.cutOffset in 16000 until 25600, "cut at ${result.cutOffset}")
        assertTrue(result.quality > 0.0)
    }

    @Test
    fun `no dip below the axis forces the cut at the level minimum`() {
        // The softer middle stays above half the mean; its frames hold the minimum.
        val pcm = tone(0, 8000 to 8000, 4800 to 6000, 8000 to 8000)
        // Both a positive axis factor and a zero one find no candidate here.
        for ((k, c) in listOf(0.5 to 0.0, 0.0 to 0.0)) {
            val result = assertNotNull(SilenceQuality.evaluate(pcm, rate, k, c, 2))
            assertFalse(result.candidateFound)
            assertEquals(0.0, result.quality)
            assertTrue(result.cutOffset in 16000 until 25600, "cut at ${result.cutOffset}")
        }
        // Input shorter than one frame yields null.
        assertNull(SilenceQuality.evaluate(ByteArray(SilenceQuality.FRAME_BYTES - 1), rate, 0.5, 0.0, 2))
    }

    @Test
    fun `concat joins payloads in order at the last source's rate`() {
        val dir = Files.createTempDirectory("wav").toFile()
        val a = File(dir, "a.wav").apply { writeBytes(WavWriter.write(byteArrayOf(1, 2, 3, 4), 8000)) }
        val b = File(dir, "b.wav").apply { writeBytes(WavWriter.write(byteArrayOf(5, 6), 16000)) }
        val target = File(dir, "out.wav")
        // a holds 4 bytes at 8000 Hz and b 2 bytes at 16000 Hz; the output takes b's rate.
        WavAssembler.concat(listOf(a, b), target)
        val wav = WavReader.read(target.readBytes())
        assertEquals(16000, wav.sampleRate)
        assertContentEquals(byteArrayOf(1, 2, 3, 4, 5, 6), wav.data)

        val junk = File(dir, "junk.wav").apply { writeText("not a wav at all") }
        assertFailsWith<IOException> { WavAssembler.concat(listOf(a, junk), target) }
    }

    @Test
    fun `reader walks padded chunks and rejects broken files`() {
        // plain is 46 bytes, and its "data" chunk starts at 36 after the RIFF header and "fmt "
        // chunk, where the LIST chunk is spliced in; the RIFF size field is left as written, since
        // the reader does not read it.
        val plain = WavWriter.write(byteArrayOf(7, 8), 22050)
        // An odd-sized LIST chunk with its pad byte, between "fmt " and "data".
        val withList = plain.copyOfRange(0, 36) + "LIST".toByteArray() + byteArrayOf(3, 0, 0, 0, 1, 2, 3, 0) +
            plain.copyOfRange(36, plain.size)
        val wav = WavReader.read(withList)
        assertEquals(22050, wav.sampleRate)
        assertContentEquals(byteArrayOf(7, 8), wav.data)

        // One byte short, the data chunk claims more than remains; cut at 36, there is no data
        // chunk at all.
        assertFailsWith<IOException> { WavReader.read(plain.copyOf(plain.size - 1)) }
        assertFailsWith<IOException> { WavReader.read(plain.copyOf(36)) }
    }
}
