package com.belvetec.ang.dto

/** A subscription: the URL its servers are fetched from. */
data class SubscriptionItem(
    val remarks: String = "",
    val url: String = "",
    val enabled: Boolean = true,
    val autoUpdate: Boolean = false,
)
