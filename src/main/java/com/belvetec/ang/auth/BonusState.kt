/*
 * Immutable snapshot in which the balance is a Double while the day cost is an Int.
 */
package com.belvetec.ang.auth

data class BonusState(
    val bonusBalance: Double,
    val dayCostBonus: Int,
    val keys: List<BonusKeyOption>,
)
