package com.lanlato.polishedrecognition.audio

/**
 * Handle-peek smoothing policy at segment seams.
 */
enum class SeamPolicy {
    /** Short preview fade at every allowed seam (click prevention). */
    ALL,

    /** Preview fade only where the handle was force-split. */
    FORCED_ONLY,

    /** No smoothing on handle peeks at all. */
    OFF,

    /** Quality-adaptive: the quality metric decides case by case. */
    Q_GATE
}
