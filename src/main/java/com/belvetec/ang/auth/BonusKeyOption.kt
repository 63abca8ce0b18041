/*
 * Immutable record for one key choice; omitted hostName and isFree default to null and false.
 */
package com.belvetec.ang.auth

data class BonusKeyOption(
    val id: Int,
    val title: String,
    val isActive: Boolean,
    val hostName: String? = null,
    val isFree: Boolean = false,
)
