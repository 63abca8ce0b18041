/*
 * Holds one plan's original, final and discount prices in rubles.
 */
package com.belvetec.ang.auth

data class PromoPreviewPlan(
    val planId: Int,
    val originalPriceRub: Double,
    val finalPriceRub: Double,
    val discountRub: Double
)
