/*
 * Runs one dictation from the command line: concatenates the given fragment WAVs into a temp file,
 * reads it back to score its silence, then stores the assembled audio and a one-fragment session
 * bundle under a fresh session id in the evidence folder.
 */
package com.lanlato.polishedrecognition

import com.lanlato.polishedrecognition.audio.SilenceQuality
import com.lanlato.polishedrecognition.audio.WavAssembler
import com.lanlato.polishedrecognition.audio.WavReader
import com.lanlato.polishedrecognition.pipeline.AudioEvidenceStore
import com.lanlato.polishedrecognition.pipeline.PipelineOutcome
import com.lanlato.polishedrecognition.pipeline.SessionBundle
import com.lanlato.polishedrecognition.pipeline.newSessionId
import java.io.File

/**
 * One dictation's audio, as the app handles it: `<evidence folder> <fragment.wav>...`.
 * Assembles the fragments, measures the silence in the result and retains both the assembled WAV
 * and the session bundle as evidence.
 */
fun main(args: Array<String>) {
    // args[0] is the evidence root and every later argument a fragment path, so at least one
    // fragment is needed.
    require(args.size >= 2) { "usage: <evidence folder> <fragment.wav>..." }
    val store = AudioEvidenceStore(File(args[0]))
    val sessionId = newSessionId()

    val assembled = File.createTempFile("assembled", ".wav")
    WavAssembler.concat(args.drop(1).map(::File), assembled)
    // Axis at half the mean level, cuts kept two frames inside the notch.
    val wav = WavReader.read(assembled.readBytes())
    val quality = SilenceQuality.evaluate(wav.data, wav.sampleRate, axisK = 0.5, axisC = 0.0, marginFrames = 2)
    println("silence: $quality")

    store.retainFile(sessionId, assembled, "assembled.wav")
    // The temp file is deleted only after retainFile has stored it under the session.
    assembled.delete()
    val bundle = SessionBundle(sessionId)
    bundle.fragment(0).apply {
        uploadFile = "assembled.wav"
        // When evaluate returns null the fragment carries no quality map.
        this.quality = quality?.let { mapOf("quality" to it.quality, "cutOffset" to it.cutOffset,
            "candidateFound" to it.candidateFound) }
    }
    bundle.recordOutcome(PipelineOutcome(rawText = "(no transcription in this example)", rawMode = true))
    // The bundle is retained last so it holds the fragment and placeholder outcome set above.
    store.retainBytes(sessionId, SessionBundle.FILE_NAME, bundle.write().toByteArray())
    println("assembled WAV: ${File(store.sessionDir(sessionId), "assembled.wav")}")
    println("bundle: ${File(store.sessionDir(sessionId), SessionBundle.FILE_NAME)}")
}
