/*
 * Checks two decision tables: the insertion reason from the redelivered and partial flags, and
 * whether sending switches away or only hides, which takes both the flag and a non-null target.
 */
package com.lanlato.polishedrecognition.service

import kotlin.test.Test
import kotlin.test.assertEquals

class ServiceTest {
    @Test
    fun `insertion reason and post-send switch follow their branches`() {
        assertEquals(InsertionReason.LIVE, InsertionTrace.reason(redelivered = false, partial = false))
        assertEquals(InsertionReason.REDELIVERED, InsertionTrace.reason(redelivered = true, partial = false))
        // A partial redelivery yields RAW_RESCUE_PARTIAL rather than REDELIVERED.
        assertEquals(InsertionReason.RAW_RESCUE_PARTIAL, InsertionTrace.reason(redelivered = true, partial = true))

        assertEquals(PostSendSwitchPolicy.Decision.SWITCH, PostSendSwitchPolicy.decide(true, "com.example.chat"))
        assertEquals(PostSendSwitchPolicy.Decision.HIDE_ONLY, PostSendSwitchPolicy.decide(true, null))
        assertEquals(PostSendSwitchPolicy.Decision.HIDE_ONLY, PostSendSwitchPolicy.decide(false, "com.example.chat"))
    }
}
