/*
 * Holds a bonus balance; trialUsed defaults to false when a caller omits it.
 */
package com.belvetec.ang.auth

data class MiniAppState(
    val bonusBalance: Double,
    val trialUsed: Boolean = false
)
