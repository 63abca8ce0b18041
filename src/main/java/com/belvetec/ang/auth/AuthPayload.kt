/*
 * Wraps exactly one AuthTokens value.
 */
package com.belvetec.ang.auth

data class AuthPayload(
    val tokens: AuthTokens
)
