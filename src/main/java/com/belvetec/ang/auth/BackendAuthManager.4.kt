package com.belvetec.ang.auth

import com.belvetec.ang.AppConfig
import com.belvetec.ang.R
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object BackendAuthManager {
    /**
     * Each public call moves its blocking network work onto Dispatchers.IO, so callers may invoke
     * it from the main thread.
     */
    suspend fun fetchWheelStatus(): WheelStatus = withContext(Dispatchers.IO) {
        fetchWheelStatusIo()
    }

    suspend fun fetchWheelHistory(): List<WheelHistoryEntry> = withContext(Dispatchers.IO) {
        fetchWheelHistoryIo()
    }

    suspend fun spinWheel(): WheelPrize = withContext(Dispatchers.IO) {
        spinWheelIo()
    }

    suspend fun setWheelReminderEnabled(enabled: Boolean) {
        withContext(Dispatchers.IO) {
            setWheelReminderEnabledIo(enabled)
        }
    }

    suspend fun fetchSupportTickets(): List<SupportTicket> = withContext(Dispatchers.IO) {
        fetchSupportTicketsIo()
    }

    suspend fun fetchSupportThread(ticketId: Int): SupportThread = withContext(Dispatchers.IO) {
        fetchSupportThreadIo(ticketId)
    }

    suspend fun createSupportTicket(
        subject: String,
        message: String,
        imageBytes: ByteArray? = null,
        imageFileName: String? = null,
        imageMimeType: String? = null
    ): SupportThread = withContext(Dispatchers.IO) {
        createSupportTicketIo(
            subject = subject,
            message = message,
            imageBytes = imageBytes,
            imageFileName = imageFileName,
            imageMimeType = imageMimeType
        )
    }

    suspend fun sendSupportMessage(
        ticketId: Int,
        message: String,
        imageBytes: ByteArray? = null,
        imageFileName: String? = null,
        imageMimeType: String? = null
    ): SupportThread = withContext(Dispatchers.IO) {
        sendSupportMessageIo(
            ticketId = ticketId,
            message = message,
            imageBytes = imageBytes,
            imageFileName = imageFileName,
            imageMimeType = imageMimeType
        )
    }

    suspend fun getLoginPublicConfig(preferCache: Boolean = false): MobilePublicConfig = withContext(Dispatchers.IO) {
        getLoginPublicConfigIo(preferCache = preferCache)
    }

    // `withReadRetry` retries a read call a couple of times with a short growing backoff,
    // and evicts the HTTP connection pools before each retry so the next attempt opens a
    // brand-new socket instead of reusing a broken one.
    //
    // A retry repeats the call, so it should only wrap idempotent reads, not side-effecting
    // calls like a ticket create or message send.
    private suspend fun <T> withReadRetry(block: suspend () -> T): T {
        // Two delays mean at most three attempts in total: the first call, a retry after 400 ms,
        // then one after 1500 ms. The last failure is rethrown as is.
        val delaysMs = longArrayOf(400, 1500)
        var attempt = 0
        while (true) {
            try {
                return block()
            } catch (error: Exception) {
                // Cancellation has to be rethrown first; otherwise the retry loop would swallow it
                // and keep calling the backend after the caller's coroutine was cancelled.
                if (error is CancellationException) throw error
                if (attempt >= delaysMs.size) throw error
                delay(delaysMs[attempt])
                attempt++
                // Drop any pooled connections that may point at a dead path.
                evictConnectionPools()
            }
        }
    }

    private fun buildFallbackPublicConfig(): MobilePublicConfig {
        // Trimmed only for building the stream URL, so a base of "base/" gives
        // "base/api/mobile/events/stream" with no double slash. The apiBase field keeps the value
        // exactly as configured.
        val apiBase = AppConfig.MOBILE_API_BASE_URL.trimEnd('/')
        return MobilePublicConfig(
            apiBase = AppConfig.MOBILE_API_BASE_URL,
            appLoginEnabled = true,
            emailLoginEnabled = true,
            telegramLoginEnabled = true,
            telegramBotName = null,
            telegramConnectUrls = emptyList(),
            telegramConfigured = false,
            telegramProbeHost = null,
            telegramAuthUrl = AppConfig.MOBILE_TELEGRAM_AUTH_URL,
            telegramProbeUrl = null,
            deepLinkBase = "exampleapp://auth/telegram",
            eventsStreamEnabled = true,
            eventsStreamUrl = "$apiBase/api/mobile/events/stream"
        )
    }

    private fun JSONObject.toAppLoginCode(): AppLoginCode? {
        // The response may wrap its fields in data, result or payload, checked in that order. If
        // none is present, the object itself is used.
        val payload = optJSONObject("data")
            ?: optJSONObject("result")
            ?: optJSONObject("payload")
            ?: this

        // Without a code there is nothing to show, so the whole result is null.
        val code = payload.optNullableString("code") ?: return null
        // A missing expires_in reads as 0. Callers can rely on expiresAtEpochMillis when it
        // parsed.
        val expiresInSeconds = payload.optInt("expires_in", 0)
        val expiresAtEpochMillis = payload.optNullableString("expires_at")?.toEpochMillis()

        return AppLoginCode(
            code = code,
            expiresInSeconds = expiresInSeconds,
            expiresAtEpochMillis = expiresAtEpochMillis
        )
    }

    private fun JSONObject.toWheelPrize(): WheelPrize? {
        val prizeType = optNullableString("prize_type") ?: return null
        // The has/isNull check makes an explicit JSON null come back as Kotlin null. A bare
        // optDouble would give NaN, and optInt would give 0.
        val bonusAmount = if (has("bonus_amount") && !isNull("bonus_amount")) optDouble("bonus_amount") else null
        val daysAmount = if (has("days_amount") && !isNull("days_amount")) optInt("days_amount") else null
        val promoCode = optNullableString("promo_code")
        val discountPercent =
            if (has("discount_percent") && !isNull("discount_percent")) optDouble("discount_percent") else null
        // Instant.parse needs an ISO-8601 instant with an offset or Z. Anything else becomes null
        // instead of failing the whole prize.
        val expiresAt = optNullableString("expires_at")?.let {
            runCatching { Instant.parse(it).toEpochMilli() }.getOrNull()
        }
        return WheelPrize(prizeType, bonusAmount, daysAmount, promoCode, discountPercent, expiresAt)
    }

    private fun JSONObject.toWheelStatus(): WheelStatus {
        // A missing can_spin reads as false, so a partial response never offers a spin.
        val canSpin = optBoolean("can_spin", false)
        val nextSpinAt = optNullableString("next_spin_at")?.let {
            runCatching { Instant.parse(it).toEpochMilli() }.getOrNull()
        }
        val pendingPrize = optJSONObject("pending_prize")?.toWheelPrize()
        val segments = optFlexibleArray("segments").toWheelDialSegments()
        val reminderEnabled = optBoolean("reminder_enabled", false)
        return WheelStatus(canSpin, nextSpinAt, pendingPrize, segments, reminderEnabled)
    }

    private fun JSONArray?.toWheelDialSegments(): List<WheelDialSegment> {
        val array = this
        return buildList {
            if (array != null) {
                for (i in 0 until array.length()) {
                    // Entries that are not objects, or have no category, are dropped, so the dial
                    // only holds segments it can label.
                    val item = array.optJSONObject(i) ?: continue
                    val category = item.optNullableString("category") ?: continue
                    add(
                        WheelDialSegment(
                            category,
                            if (item.has("amount") && !item.isNull("amount")) item.optDouble("amount") else null,
                            if (item.has("discount_percent") && !item.isNull("discount_percent")) {
                                item.optDouble("discount_percent")
                            } else {
                                null
                            },
                            if (item.has("days") && !item.isNull("days")) item.optInt("days") else null
                        )
                    )
                }
            }
        }
    }

    private fun JSONArray?.toWheelHistoryEntries(): List<WheelHistoryEntry> {
        val array = this
        return buildList {
            if (array != null) {
                for (i in 0 until array.length()) {
                    // Entries without a prize_type are skipped rather than shown as blank rows.
                    val item = array.optJSONObject(i) ?: continue
                    val prizeType = item.optNullableString("prize_type") ?: continue
                    val bonusAmount =
                        if (item.has("bonus_amount") && !item.isNull("bonus_amount")) item.optDouble("bonus_amount") else null
                    val daysAmount =
                        if (item.has("days_amount") && !item.isNull("days_amount")) item.optInt("days_amount") else null
                    val promoCode = item.optNullableString("promo_code")
                    val discountPercent = if (item.has("discount_percent") && !item.isNull("discount_percent")) {
                        item.optDouble("discount_percent")
                    } else {
                        null
                    }
                    val spunAt = item.optNullableString("spun_at")?.let {
                        runCatching { Instant.parse(it).toEpochMilli() }.getOrNull()
                    }
                    add(WheelHistoryEntry(prizeType, bonusAmount, daysAmount, promoCode, discountPercent, spunAt))
                }
            }
        }
    }

    private fun JSONObject.toSupportThread(): SupportThread? {
        val payload = optJSONObject("data")
            ?: optJSONObject("result")
            ?: optJSONObject("payload")
            ?: this

        // The ticket may be nested or its fields may sit directly in the payload.
        val ticketJson = payload.optFlexibleObject("ticket")
            ?: if (payload.has("ticket_id")) payload else return null
        val ticket = ticketJson.toSupportTicket()
        // Internal notes are not shown to the user.
        val messages = payload.optFlexibleArray("messages").toSupportMessages()
            .filterNot { it.sender.equals("note", ignoreCase = true) }
        return SupportThread(ticket, messages)
    }

    private fun JSONArray?.toSupportTickets(): List<SupportTicket> {
        val array = this
        return buildList {
            if (array != null) {
                for (i in 0 until array.length()) {
                    // Non-object items are skipped. Every object is kept even without an id, and
                    // then gets ticket id 0.
                    val item = array.optJSONObject(i) ?: continue
                    add(item.toSupportTicket())
                }
            }
        }
    }

    private fun JSONObject.toSupportTicket(): SupportTicket {
        // ticket_id wins over id; with neither present the id is 0.
        val ticketId = optInt("ticket_id", optInt("id", 0))
        // A blank or missing subject falls back to the localized default, and a missing status
        // reads as "open".
        return SupportTicket(
            ticketId,
            normalizeNullableText(optNullableString("subject")) ?: localized(R.string.brand_support_default_subject),
            optNullableString("status") ?: "open",
            optNullableString("created_at"),
            optNullableString("updated_at"),
            optInt("unread_count", 0)
        )
    }
}
