/*
 * Holds access and refresh token strings, a token type, and each token's absolute expiry in epoch
 * milliseconds.
 */
package com.belvetec.ang.auth

data class AuthTokens(
    val accessToken: String,
    val refreshToken: String,
    val tokenType: String,
    val expiresAtEpochMillis: Long,
    val refreshExpiresAtEpochMillis: Long
)
