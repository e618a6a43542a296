package com.lanlato.polishedrecognition.config

/** A known app: its [label], when it was last seen, and an optional [wrapWidth]. */
data class KnownApp(
    val label: String,
    val lastSeenMs: Long,
    val wrapWidth: Int? = null,
)
