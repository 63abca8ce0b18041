/*
 * Wheel result record; every field but prizeType is nullable, and spin time is in epoch
 * milliseconds.
 */
package com.belvetec.ang.auth

data class WheelHistoryEntry(
    val prizeType: String,
    val bonusAmount: Double?,
    val daysAmount: Int?,
    val promoCode: String?,
    val discountPercent: Double?,
    val spunAtEpochMillis: Long?
)
