/*
 * Holds at most one open ticket id; while one is set, pushes for that ticket, or pushes without a
 * positive id, are suppressed.
 */
package com.belvetec.ang.handler

object SupportPresenceManager {
    @Volatile
    private var activeTicketId: Int? = null

    fun markTicketOpened(ticketId: Int) {
        // Non-positive ids clear the active ticket instead of storing it.
        activeTicketId = ticketId.takeIf { it > 0 }
    }

    fun clearTicket(ticketId: Int) {
        // Clears only on a matching id, so closing an older ticket leaves a newer one active.
        if (activeTicketId == ticketId) {
            activeTicketId = null
        }
    }

    fun shouldSuppressPush(ticketId: Int?): Boolean {
        // With no open ticket, nothing is suppressed.
        val activeId = activeTicketId ?: return false
        return ticketId == null || ticketId <= 0 || ticketId == activeId
    }
}
