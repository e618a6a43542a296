/*
 * Three insertion reasons, one chosen from two flags by InsertionTrace.reason.
 */
package com.lanlato.polishedrecognition.service

enum class InsertionReason {
    LIVE,
    REDELIVERED,
    RAW_RESCUE_PARTIAL,
}
