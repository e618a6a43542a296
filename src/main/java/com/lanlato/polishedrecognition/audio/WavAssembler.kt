package com.lanlato.polishedrecognition.audio

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

/**
 * Assembles an output WAV from ordered source WAV files by concatenating their
 * PCM payloads. Assumes all sources share the same format; the last source's
 * sample rate is used.
 */
object WavAssembler {

    @Throws(IOException::class)
    fun concat(sources: List<File>, target: File) {
        val out = ByteArrayOutputStream()
        var sampleRate = 16000
        // With no sources the output is an empty PCM payload at 16000 Hz; every payload is held in
        // memory until written.
        for (src in sources) {
            val wav = WavReader.read(src.readBytes())
            sampleRate = wav.sampleRate
            out.write(wav.data)
        }
        target.writeBytes(WavWriter.write(out.toByteArray(), sampleRate))
    }
}
