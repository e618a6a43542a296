/*
 * Maps the redelivered and partial flags to one insertion reason.
 */
package com.lanlato.polishedrecognition.service

object InsertionTrace {
    fun reason(redelivered: Boolean, partial: Boolean): InsertionReason = when {
        // Checked first, so partial wins even when redelivered is also true.
        partial -> InsertionReason.RAW_RESCUE_PARTIAL
        redelivered -> InsertionReason.REDELIVERED
        else -> InsertionReason.LIVE
    }
}
