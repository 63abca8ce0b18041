/*
 * Holds a string code, its lifetime in seconds and an optional absolute expiry in epoch
 * milliseconds.
 */
package com.belvetec.ang.auth

data class AppLoginCode(
    val code: String,
    val expiresInSeconds: Int,
    val expiresAtEpochMillis: Long?
)
