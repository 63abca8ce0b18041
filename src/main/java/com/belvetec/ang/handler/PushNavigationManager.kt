/*
 * Turns push notification data into app behaviour. It classifies event types and deeplink targets
 * after trimming them, builds the intent that opens the matching screen, and parks navigation and
 * refresh requests in MmkvManager settings for code that runs later. Those settings keys are the
 * only state. Navigation is written by rememberPendingNavigation and read once by
 * consumePendingNavigation. The bootstrap flag is set by markBootstrapRefreshPending and
 * read-and-reset by consumeBootstrapRefreshPending. The device counter flag uses separate has and
 * clear calls.
 */
package com.belvetec.ang.handler

import android.content.Context
import android.content.Intent
import com.belvetec.ang.ui.MainActivity
import com.belvetec.ang.ui.ProfileActivity
import com.belvetec.ang.ui.SupportActivity
import com.belvetec.ang.ui.SupportTicketActivity

object PushNavigationManager {
    /**
     * Event types after which bootstrap data is reloaded; the "subscription" target triggers the
     * same refresh.
     */
    private val bootstrapRefreshEventTypes = setOf(
        "payment_success",
        "subscription_renewed",
        "subscription_expiring",
        "subscription_expired",
        "subscription_updated",
        "new_key_created",
        "system_key_granted",
        "system_subscription_extended",
    )

    private val deviceCountersEventTypes = setOf(
        "device_counters_updated",
    )

    private val supportEventTypes = setOf(
        "support_reply",
        "support_message",
        "support_message_received",
        "support_ticket_updated",
    )

    /**
     * Nulls are stored as empty strings, which consumePendingNavigation reads back as absent;
     * ticket 42 is stored as "42". All three keys are overwritten, so only the latest push is
     * kept.
     */
    fun rememberPendingNavigation(
        deeplinkTarget: String?,
        eventType: String?,
        ticketId: Int? = null,
    ) {
        MmkvManager.encodeSettings("pref_push_last_deeplink_target", deeplinkTarget ?: "")
        MmkvManager.encodeSettings("pref_push_last_event_type", eventType ?: "")
        MmkvManager.encodeSettings("pref_push_last_ticket_id", ticketId?.toString().orEmpty())
    }

    fun shouldRefreshBootstrap(deeplinkTarget: String?, eventType: String?): Boolean {
        val normalizedTarget = deeplinkTarget?.trim().orEmpty()
        val normalizedEventType = eventType?.trim().orEmpty()
        return normalizedTarget == "subscription" || normalizedEventType in bootstrapRefreshEventTypes
    }

    fun shouldRefreshDeviceCounters(eventType: String?): Boolean {
        val normalizedEventType = eventType?.trim().orEmpty()
        return normalizedEventType in deviceCountersEventTypes
    }

    fun markBootstrapRefreshPending() {
        MmkvManager.encodeSettings("pref_push_pending_bootstrap_refresh", true)
    }

    fun markDeviceCountersRefreshPending() {
        MmkvManager.encodeSettings("pref_push_pending_device_counters_refresh", true)
    }

    /**
     * Reading does not reset this flag; callers reset it through
     * clearDeviceCountersRefreshPending.
     */
    fun hasDeviceCountersRefreshPending(): Boolean = MmkvManager.decodeSettingsBool(
        "pref_push_pending_device_counters_refresh",
        false,
    )

    fun clearDeviceCountersRefreshPending() {
        MmkvManager.encodeSettings("pref_push_pending_device_counters_refresh", false)
    }

    /**
     * Only the first caller after a mark sees true, and the reset write happens only when the flag
     * was set.
     */
    fun consumeBootstrapRefreshPending(): Boolean {
        val pending = MmkvManager.decodeSettingsBool("pref_push_pending_bootstrap_refresh", false)
        if (pending) {
            MmkvManager.encodeSettings("pref_push_pending_bootstrap_refresh", false)
        }
        return pending
    }

    /**
     * Blank strings and non-numeric ticket ids count as absent. If all three are absent, nothing
     * is written and null is returned. Otherwise the keys are blanked, so the same navigation is
     * never returned twice.
     */
    fun consumePendingNavigation(): PendingPushNavigation? {
        val deeplinkTarget = MmkvManager.decodeSettingsString("pref_push_last_deeplink_target")?.takeIf { it.isNotBlank() }
        val eventType = MmkvManager.decodeSettingsString("pref_push_last_event_type")?.takeIf { it.isNotBlank() }
        val ticketId = MmkvManager.decodeSettingsString("pref_push_last_ticket_id")?.toIntOrNull()
        if (deeplinkTarget == null && eventType == null && ticketId == null) {
            return null
        }
        MmkvManager.encodeSettings("pref_push_last_deeplink_target", "")
        MmkvManager.encodeSettings("pref_push_last_event_type", "")
        MmkvManager.encodeSettings("pref_push_last_ticket_id", "")
        return PendingPushNavigation(deeplinkTarget, eventType, ticketId)
    }

    fun isSupportEvent(deeplinkTarget: String?, eventType: String?): Boolean {
        val normalizedTarget = deeplinkTarget?.trim().orEmpty()
        val normalizedEventType = eventType?.trim().orEmpty()
        return normalizedTarget == "support" ||
            normalizedTarget == "support_ticket" ||
            normalizedTarget == "support_thread" ||
            normalizedEventType in supportEventTypes
    }

    fun buildTargetIntent(
        context: Context,
        deeplinkTarget: String?,
        eventType: String?,
        ticketId: Int? = null,
    ): Intent {
        val normalizedTarget = deeplinkTarget?.trim().orEmpty()
        val normalizedEventType = eventType?.trim().orEmpty()
        // Null, zero or negative ticket ids count as no ticket, so support targets open the
        // support list.
        val hasTicket = (ticketId ?: 0) > 0
        // Known deeplink targets take precedence; the event type is only consulted otherwise
        val targetClass = when {
            normalizedTarget == "support" || normalizedTarget == "support_ticket" || normalizedTarget == "support_thread" -> {
                if (hasTicket) SupportTicketActivity::class.java else SupportActivity::class.java
            }
            normalizedTarget == "profile" -> ProfileActivity::class.java
            normalizedTarget == "subscription" -> ProfileActivity::class.java
            normalizedTarget == "bonus" -> ProfileActivity::class.java
            normalizedTarget == "link_telegram" -> ProfileActivity::class.java
            normalizedTarget == "free_access" -> ProfileActivity::class.java
            normalizedTarget == "main" -> MainActivity::class.java
            // Reached only for blank or unknown targets. For example, target "" with event
            // "support_reply" and ticket 7 opens SupportTicketActivity.
            normalizedEventType in supportEventTypes -> {
                if (hasTicket) SupportTicketActivity::class.java else SupportActivity::class.java
            }
            // This list differs from bootstrapRefreshEventTypes. For example,
            // "subscription_expiring" refreshes bootstrap but falls through to MainActivity here.
            normalizedEventType in listOf(
                "bonus_credited",
                "bonus_spent",
                "payment_success",
                "subscription_renewed",
                "new_key_created",
                "system_key_granted",
                "system_balance_credited",
                "system_subscription_extended",
            ) -> ProfileActivity::class.java
            else -> MainActivity::class.java
        }

        val intent = if (hasTicket && targetClass == SupportTicketActivity::class.java) {
            // hasTicket guarantees ticketId is non-null here, so the 0 fallback is never taken.
            SupportTicketActivity.newIntent(context, ticketId ?: 0)
        } else {
            Intent(context, targetClass)
        }
        return intent.apply {
            // NEW_TASK allows starting from a non-activity context. CLEAR_TOP finishes activities
            // above an existing instance of the target.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // Extras carry the raw, untrimmed values. ticket_id is added even for non-ticket
            // screens, such as target "profile" with ticket 7.
            putExtra("event_type", eventType)
            putExtra("deeplink_target", deeplinkTarget)
            if (ticketId != null) {
                putExtra("ticket_id", ticketId)
            }
        }
    }
}
