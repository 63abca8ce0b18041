/*
 * Pairs a required URL with a payment id that may be null.
 */
package com.belvetec.ang.auth

data class MobilePaymentLink(
    val url: String,
    val paymentId: String?
)
