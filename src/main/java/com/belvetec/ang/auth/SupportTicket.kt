/*
 * Support ticket record; both timestamps may be null, and unreadCount defaults to zero.
 */
package com.belvetec.ang.auth

data class SupportTicket(
    val id: Int,
    val subject: String,
    val status: String,
    val createdAt: String?,
    val updatedAt: String?,
    val unreadCount: Int = 0
)
