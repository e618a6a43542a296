package com.lanlato.polishedrecognition.audio

/**
 * Width of the window the silence search examines around an expected cut.
 */
enum class SearchSpan {
    /** From the window midpoint to the window end. */
    LATE_HALF,

    /** The whole window around the expected/user position. */
    FULL_WINDOW
}
