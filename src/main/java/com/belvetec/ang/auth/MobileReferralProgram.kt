/*
 * Immutable record of referral settings: an enabled flag, separate reward day counts, optional
 * texts, a code and a store URL.
 */
package com.belvetec.ang.auth

data class MobileReferralProgram(
    val enabled: Boolean,
    val rewardType: String?,
    val rewardDays: Int,
    val referrerRewardDays: Int,
    val inviteeRewardDays: Int,
    val inviteeBenefitText: String?,
    val utmSource: String?,
    val referralCode: String?,
    val playStoreUrl: String?,
)
