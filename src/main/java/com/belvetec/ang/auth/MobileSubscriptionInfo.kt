/*
 * Holds one subscription's details as immutable values.
 */
package com.belvetec.ang.auth

/**
 * Device counts default to null; leaving them out means passing hostName and isActive by name.
 */
data class MobileSubscriptionInfo(
    val id: String,
    val title: String,
    val status: String?,
    val expireAtEpochMillis: Long?,
    val subscriptionUrl: String?,
    val connectionString: String?,
    val usedDevices: Int? = null,
    val maxDevices: Int? = null,
    val availableDevices: Int? = null,
    val hostName: String?,
    val isActive: Boolean
)
