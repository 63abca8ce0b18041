/*
 * Keeps a response's numeric code, body text and success flag together.
 */
package com.belvetec.ang.auth

data class RawApiResponse(
    val code: Int,
    val body: String,
    val isSuccessful: Boolean
)
