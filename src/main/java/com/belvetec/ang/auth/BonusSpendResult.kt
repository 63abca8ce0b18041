/*
 * Immutable record of a spend outcome; keyId may be null.
 */
package com.belvetec.ang.auth

data class BonusSpendResult(
    val keyId: Int?,
    val chargedBonus: Int,
    val daysAdded: Int,
    val action: String,
)
