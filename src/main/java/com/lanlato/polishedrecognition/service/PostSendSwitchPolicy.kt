/*
 * Picks switching or hiding only, from two inputs.
 */
package com.lanlato.polishedrecognition.service

object PostSendSwitchPolicy {
    enum class Decision { SWITCH, HIDE_ONLY }

    fun decide(autoSwitch: Boolean, target: String?): Decision = when {
        // A null target yields HIDE_ONLY despite autoSwitch.
        autoSwitch && target != null -> Decision.SWITCH
        else -> Decision.HIDE_ONLY
    }
}
