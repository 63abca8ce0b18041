package com.belvetec.ang.auth

/**
 * Result of a trial activation: the key plus its bootstrap config.
 */
data class TrialActivationResult(
    val key: MobileKey,
    val bootstrap: MobileBootstrap
)
