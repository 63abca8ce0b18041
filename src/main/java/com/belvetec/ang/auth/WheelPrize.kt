/*
 * Same fields as WheelHistoryEntry, except the last holds an expiry time in epoch milliseconds.
 */
package com.belvetec.ang.auth

data class WheelPrize(
    val prizeType: String,
    val bonusAmount: Double?,
    val daysAmount: Int?,
    val promoCode: String?,
    val discountPercent: Double?,
    val expiresAtEpochMillis: Long?
)
