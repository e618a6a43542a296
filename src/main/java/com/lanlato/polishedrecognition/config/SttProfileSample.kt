package com.lanlato.polishedrecognition.config

/**
 * One latency sample: the audio duration and the time the transcription took,
 * both in milliseconds. Feeds [SttLatencyProfile].
 */
data class SttProfileSample(val durationMs: Long, val elapsedMs: Long)
