/*
 * Pairs one support ticket with its message list in a single immutable value.
 */
package com.belvetec.ang.auth

data class SupportThread(
    val ticket: SupportTicket,
    val messages: List<SupportMessage>
)
