/*
 * Holds one support message; media URL and MIME type default to null.
 */
package com.belvetec.ang.auth

data class SupportMessage(
    val id: Int,
    val sender: String,
    val content: String,
    val createdAt: String?,
    val mediaUrl: String? = null,
    val mediaMimeType: String? = null
)
