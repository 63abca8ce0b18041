/*
 * Immutable record of review-prompt eligibility with its reason, consumed and threshold byte
 * counts, and a shown flag.
 */
package com.belvetec.ang.auth

data class MobileReviewPrompt(
    val eligible: Boolean,
    val reason: String,
    val consumedBytes: Long,
    val thresholdBytes: Long,
    val alreadyShown: Boolean,
)
