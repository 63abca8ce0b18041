/*
 * Groups a promo code with its per-plan price previews, keyed by an Int.
 */
package com.belvetec.ang.auth

data class PromoPreviewResult(
    val code: String,
    val plans: Map<Int, PromoPreviewPlan>
)
