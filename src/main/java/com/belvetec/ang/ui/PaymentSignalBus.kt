/*
 * Broadcasts payment success: publishPaymentSuccess records the id in confirmations, then signals
 * every collector of events.
 */
package com.belvetec.ang.ui

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object PaymentSignalBus {
    const val EVENT_PAYMENT_SUCCESS = "payment_success"

    val confirmations = PaymentConfirmations()

    /**
     * With no replay only current collectors see a signal; eight buffered slots with DROP_OLDEST
     * keep tryEmit from failing when collectors lag.
     */
    private val _events = MutableSharedFlow<Unit>(
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val events: SharedFlow<Unit> = _events.asSharedFlow()

    fun publishPaymentSuccess(paymentId: String?) {
        confirmations.record(paymentId)
        _events.tryEmit(Unit)
    }
}
