/*
 * Holds one push-opened navigation request: target, event type and optional ticket id.
 */
package com.belvetec.ang.handler

data class PendingPushNavigation(
    val deeplinkTarget: String?,
    val eventType: String?,
    val ticketId: Int? = null,
)
