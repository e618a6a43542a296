package com.lanlato.polishedrecognition.config

/** The active STT provider: its endpoint [baseUrl] and [model]. */
data class SttProvider(val baseUrl: String, val model: String)
