package com.belvetec.ang.handler

import android.content.Context

/** The periodic job that updates the subscriptions. */
object SubscriptionUpdater {
    fun configure(context: Context) {
    }
}
