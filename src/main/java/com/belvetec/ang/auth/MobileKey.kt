/*
 * Holds one key's state as plain values: its active flag, status text, nullable expiry,
 * subscription link and connection string.
 */
package com.belvetec.ang.auth

/**
 * The last five fields default to null, so callers may omit them.
 */
data class MobileKey(
    val id: String,
    val title: String,
    val hostName: String?,
    val isActive: Boolean,
    val statusText: String,
    val expireAtEpochMillis: Long?,
    val subscriptionUrl: String?,
    val connectionString: String?,
    val usedDevices: Int? = null,
    val maxDevices: Int? = null,
    val availableDevices: Int? = null,
    val autorenewSubscriptionId: String? = null,
    val autorenewStatus: String? = null
)
