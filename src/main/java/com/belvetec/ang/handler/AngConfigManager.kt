package com.belvetec.ang.handler

import com.belvetec.ang.dto.SubscriptionCache

/** Imports share links and subscription content into the server list. */
object AngConfigManager {
    /** Counts of one update: servers imported, and subscriptions updated, failed and skipped. */
    data class SubscriptionUpdateResult(
        val configCount: Int = 0,
        val successCount: Int = 0,
        val failureCount: Int = 0,
        val skipCount: Int = 0,
    )

    /** Returns the number of servers imported and of lines that were no server. */
    fun importBatchConfig(content: String?, subid: String, append: Boolean): Pair<Int, Int> {
        return 0 to 0
    }

    fun updateConfigViaSub(subscription: SubscriptionCache): SubscriptionUpdateResult {
        return SubscriptionUpdateResult()
    }

    fun updateConfigViaSubAll(): SubscriptionUpdateResult {
        return SubscriptionUpdateResult()
    }
}
