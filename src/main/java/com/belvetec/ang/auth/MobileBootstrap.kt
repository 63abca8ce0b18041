/*
 * Combines a nullable user and a key list with subscriptions, plans, prompts, a referral program
 * and revision strings; every field but user and keys has a default, so only those two are
 * required.
 */
package com.belvetec.ang.auth

data class MobileBootstrap(
    val user: MobileUser?,
    val keys: List<MobileKey>,
    val subscriptions: List<MobileSubscriptionInfo> = emptyList(),
    val plans: List<MobilePlan> = emptyList(),
    val reviewPrompt: MobileReviewPrompt? = null,
    val referralProgram: MobileReferralProgram? = null,
    val subscriptionRevision: String? = null,
    val plansRevision: String? = null,
    val bootstrapRevision: String? = null
)
