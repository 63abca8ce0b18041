/*
 * Immutable holder whose redirect URL and HTML both default to null, so either may be absent.
 */
package com.belvetec.ang.auth

data class BrowserLaunchPayload(
    val redirectUrl: String? = null,
    val html: String? = null,
)
