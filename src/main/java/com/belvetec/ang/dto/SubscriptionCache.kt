package com.belvetec.ang.dto

/** A stored subscription with its guid. */
data class SubscriptionCache(
    val guid: String,
    val subscription: SubscriptionItem,
)
