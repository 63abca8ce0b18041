/*
 * Describes one plan's price and length; currency defaults to RUB, and the display and converted
 * prices also have defaults.
 */
package com.belvetec.ang.auth

data class MobilePlan(
    val id: Int,
    val hostName: String?,
    val title: String,
    val priceRub: Double,
    val months: Int,
    val durationDays: Int,
    val isActive: Boolean,
    val currency: String = "RUB",
    val priceDisplay: String = "",
    val priceConverted: Double = 0.0
)
