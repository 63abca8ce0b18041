/*
 * Groups a cookie name, session id and redirect URL as one immutable value.
 */
package com.belvetec.ang.auth

data class WebSessionBridge(
    val cookieName: String,
    val sessionId: String,
    val redirectUrl: String
)
