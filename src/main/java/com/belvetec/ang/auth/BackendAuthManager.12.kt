package com.belvetec.ang.auth

import com.belvetec.ang.AppConfig
import com.belvetec.ang.R
import com.belvetec.ang.util.TextEncodingUtil
import java.io.IOException
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object BackendAuthManager {

    private fun toMobileUser(obj: JSONObject): MobileUser = MobileUser(
        userId = optLongOrNull(obj, "user_id"),
        webUserId = optLongOrNull(obj, "web_user_id"),
        username = optNullableString(obj, "username").orEmpty(),
        email = optNullableString(obj, "email").orEmpty(),
        telegramLinked = optBooleanFlexible(obj, "telegram_linked"),
        telegramId = optLongOrNull(obj, "telegram_id"),
        googleLinked = optBooleanFlexible(obj, "google_linked"),
        mainBalance = optDoubleOrNull(obj, "balance")
            ?: optDoubleOrNull(obj, "main_balance")
            ?: optFlexibleObject(obj, "wallet")?.let { optDoubleOrNull(it, "balance") }
    )

    private fun toMobilePlans(arr: JSONArray?): List<MobilePlan> {
        val out = mutableListOf<MobilePlan>()
        if (arr == null) return out
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            val title = normalizeDisplayLabel(
                optNullableString(obj, "plan_name") ?: optNullableString(obj, "title"),
                "Тариф"
            )
            out.add(
                MobilePlan(
                    id = obj.optInt("plan_id", obj.optInt("id", 0)),
                    hostName = optNullableString(obj, "host_name"),
                    title = title,
                    price = obj.optDouble("price_rub", obj.optDouble("price", 0.0)),
                    months = obj.optInt("months", 0),
                    durationDays = obj.optInt("duration_days", 0),
                    isActive = optBooleanFlexible(obj, "is_active") || !obj.has("is_active"),
                    priceCurrency = optNullableString(obj, "currency").orEmpty().ifBlank { "RUB" },
                    priceDisplay = optNullableString(obj, "price_display").orEmpty(),
                    priceConverted = obj.optDouble("price_converted", 0.0)
                )
            )
        }
        return out
    }

    internal fun toPromoPreviewPlans(arr: JSONArray?): List<PromoPreviewPlan> {
        val out = mutableListOf<PromoPreviewPlan>()
        if (arr == null) return out
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            val planId = obj.optInt("plan_id", obj.optInt("id", 0))
            // Entries without a positive id are dropped here, whereas the plan list keeps id 0.
            if (planId <= 0) continue
            out.add(
                PromoPreviewPlan(
                    planId = planId,
                    originalPrice = obj.optDouble("original_price", obj.optDouble("original_price_rub", 0.0)),
                    finalPrice = obj.optDouble("final_price", obj.optDouble("final_price_rub", 0.0)),
                    discount = obj.optDouble("discount", obj.optDouble("discount_rub", 0.0))
                )
            )
        }
        return out
    }

    internal fun resolveServerEventType(eventName: String, rawData: String?): String {
        val fromPayload = runCatching {
            // A null or non-JSON payload makes the parse throw. That failure is swallowed, so the
            // event name is used instead.
            val payload = JSONObject(rawData.orEmpty())
            optNullableString(payload, "event_type")
        }.getOrNull()

        if (!fromPayload.isNullOrBlank()) {
            return fromPayload
        }

        val safeEventName = eventName.trim()
        // A blank event name falls back to "message".
        return if (safeEventName.isBlank()) "message" else safeEventName
    }

    /**
     * Runs on the IO dispatcher so a main-thread caller is not blocked.
     */
    suspend fun warmStartSessionFromCache(): Boolean = withContext(Dispatchers.IO) {
        return@withContext warmStartSessionFromCacheBlock()
    }

    private fun normalizeSupportMediaUrl(raw: String?): String? {
        val cleanRaw = raw?.trim().orEmpty()
        if (cleanRaw.isBlank()) return null

        val lowered = cleanRaw.lowercase(Locale.ROOT)
        // The scheme check ignores case, but the original casing is returned.
        val isAbsolute = lowered.startsWith("http://") || lowered.startsWith("https://")
        val isContentUri = lowered.startsWith("content://") || lowered.startsWith("file://")
        if (isAbsolute || isContentUri) {
            return cleanRaw
        }

        // A relative path is joined to the base URL with exactly one slash, so "media/a.png"
        // becomes base + "/media/a.png".
        val path = if (cleanRaw.startsWith("/")) cleanRaw else "/$cleanRaw"
        return AppConfig.MOBILE_API_BASE_URL.trimEnd('/') + path
    }

    internal fun optNullableString(obj: JSONObject, key: String): String? {
        if (!obj.has(key) || obj.isNull(key)) return null
        val value = obj.optString(key)
        // The literal string "null" and blank strings count as absent, just like a missing key.
        if (value.isNullOrBlank() || value == "null") return null
        return value
    }

    internal fun optFlexibleArray(obj: JSONObject, key: String): JSONArray? {
        obj.optJSONArray(key)?.let { return it }
        val nested = obj.optJSONObject(key) ?: return null
        // Accepts a bare array or an object wrapping one under items, results, data or list, tried
        // in that order.
        return nested.optJSONArray("items")
            ?: nested.optJSONArray("results")
            ?: nested.optJSONArray("data")
            ?: nested.optJSONArray("list")
    }

    internal fun optFlexibleObject(obj: JSONObject, key: String): JSONObject? {
        obj.optJSONObject(key)?.let { return it }
        // Checks the key directly first, then under the data, result and payload wrappers, in that
        // order.
        obj.optJSONObject("data")?.optJSONObject(key)?.let { return it }
        obj.optJSONObject("result")?.optJSONObject(key)?.let { return it }
        obj.optJSONObject("payload")?.optJSONObject(key)?.let { return it }
        return null
    }

    private fun optLongOrNull(obj: JSONObject, key: String): Long? {
        if (!obj.has(key) || obj.isNull(key)) return null
        val value = obj.optString(key)
        // A numeric string parses directly. Any other present value falls back to optLong, which
        // yields 0 rather than null.
        return value.toLongOrNull() ?: obj.optLong(key)
    }

    private fun optDoubleOrNull(obj: JSONObject, key: String): Double? {
        if (!obj.has(key) || obj.isNull(key)) return null
        val value = obj.optString(key)
        // A present but non-numeric value falls back to optDouble, which yields NaN rather than
        // null.
        return value.toDoubleOrNull() ?: obj.optDouble(key)
    }

    private fun optIntOrNullFlexible(obj: JSONObject, key: String): Int? {
        if (!obj.has(key) || obj.isNull(key)) return null
        val value = obj.optString(key)
        return value.toIntOrNull() ?: runCatching { obj.optInt(key) }.getOrNull()
    }

    private fun optDeviceCounter(parent: JSONObject, vararg names: String): Int? {
        names.forEach { name ->
            optIntOrNullFlexible(parent, name)?.let { return it }
        }
        // Top-level names win over nested ones. Containers are tried in this order, and the first
        // match is returned.
        listOf("device_counters", "devices", "hwid").forEach { containerKey ->
            val container = optFlexibleObject(parent, containerKey) ?: return@forEach
            names.forEach { name ->
                optIntOrNullFlexible(container, name)?.let { return it }
            }
        }
        return null
    }

    private fun deriveAvailableDevices(usedDevices: Int?, maxDevices: Int?, availableDevices: Int?): Int? {
        if (availableDevices != null) return availableDevices
        // A negative max is treated as unknown. Overuse clamps to zero, so max 5 with 7 used gives
        // 0.
        if (usedDevices != null && maxDevices != null && maxDevices >= 0) {
            return (maxDevices - usedDevices).coerceAtLeast(0)
        }
        return null
    }

    internal fun optBooleanFlexible(obj: JSONObject, key: String): Boolean {
        if (!obj.has(key) || obj.isNull(key)) return false
        // Accepts "true" in any case, 1 or "1", and JSON true. A missing or null key counts as
        // false.
        return obj.optString(key).equals("true", ignoreCase = true) ||
            obj.optInt(key) == 1 ||
            obj.optBoolean(key)
    }

    // Numeric values below 10^10 are taken as epoch seconds and scaled to millis.
    private fun optEpochMillisFlexible(obj: JSONObject, key: String): Long? {
        if (!obj.has(key) || obj.isNull(key)) return null
        val raw = obj.opt(key)
        when (raw) {
            is Number -> {
                val value = raw.toLong()
                // Values below 10^10 are read as seconds, so 1_700_000_000 becomes
                // 1_700_000_000_000 ms. Millisecond values that small fall within the first ~115
                // days after the epoch, so real millisecond timestamps pass through unchanged.
                return if (value < 10_000_000_000L) value * 1000L else value
            }
            else -> {
                val text = optNullableString(obj, key) ?: return null
                text.toLongOrNull()?.let { longValue ->
                    return if (longValue < 10_000_000_000L) longValue * 1000L else longValue
                }
                // Any text that is neither an integer nor an ISO-8601 instant throws IOException
                // instead of returning null.
                return toEpochMillis(text)
            }
        }
    }

    private fun toEpochMillis(value: String): Long {
        return runCatching { Instant.parse(value).toEpochMilli() }
            .getOrElse { throw IOException("Некорректная дата: $value") }
    }

    private fun sortedForDisplay(items: List<MobilePlan>): List<MobilePlan> {
        return items.sortedWith(
            compareBy<MobilePlan> { if (it.isActive) 0 else 1 }
                .thenBy { normalizedDays(it) }
                .thenBy { it.price }
        )
    }

    internal fun normalizedDays(item: MobilePlan): Int {
        return when {
            // Explicit days take priority. Months are approximated as 30 days, so 3 months gives
            // 90. Plans with no length get Int.MAX_VALUE and sort last.
            item.durationDays > 0 -> item.durationDays
            item.months > 0 -> item.months * 30
            else -> Int.MAX_VALUE
        }
    }

    private fun formatKeyDisplayTitle(
        keyId: String?,
        subscriptionTitle: String?,
        hostName: String?,
        isTrial: Boolean
    ): String {
        val id = keyId?.toIntOrNull()
        val brand = localized(R.string.brand_key_word)
        // Only a positive integer id gets the numbered form, e.g. brand + " #12 [FREE] (DE)".
        // Otherwise the subscription title or the brand is used.
        if (id != null && id > 0) {
            val tier = inferKeyTier(subscriptionTitle, hostName)
            return buildString {
                append(brand)
                append(" #")
                append(id)
                if (isTrial) {
                    append(" [FREE]")
                }
                if (!tier.isNullOrBlank()) {
                    append(" (")
                    append(tier)
                    append(")")
                }
            }
        }
        return normalizeDisplayLabel(subscriptionTitle, brand)
    }

    private fun inferKeyTier(subscriptionTitle: String?, hostName: String?): String? {
        // Garbled titles are skipped so their parentheses can't yield a tier. A tier in
        // parentheses wins over the host.
        val cleanTitle = subscriptionTitle?.takeIf { !looksMojibake(it) }.orEmpty()
        val parenTier = Regex("\\(([^)]+)\\)")
            .find(cleanTitle)
            ?.groupValues
            ?.getOrNull(1)
            ?.trim()
            .orEmpty()
        if (parenTier.isNotBlank()) return parenTier

        val host = hostName.orEmpty().trim()
        if (host.isBlank()) return null
        // A host containing a dot is not used as a tier.
        if ('.' in host) return null
        if (host.equals("contact support", ignoreCase = true)) return null
        return host.uppercase(Locale.ROOT)
    }

    private fun normalizeDisplayLabel(raw: String?, fallback: String): String {
        val text = normalizeNullableText(raw).orEmpty()
        if (text.isBlank()) return fallback
        return when (text.lowercase(Locale.ROOT)) {
            "key" -> "Ключ"
            "plan" -> "Тариф"
            "subscription" -> "Подписка"
            else -> text
        }
    }

    private fun normalizeStatusText(raw: String?, active: Boolean): String {
        val activeLabel = localized(R.string.brand_key_active)
        val inactiveLabel = localized(R.string.brand_key_inactive)
        val fallback = if (active) activeLabel else inactiveLabel
        val text = normalizeNullableText(raw).orEmpty()
        if (text.isBlank()) return fallback
        return when (text.lowercase(Locale.ROOT)) {
            "active", "paid", "enabled", "активен" -> activeLabel
            "inactive", "expired", "disabled", "неактивен" -> inactiveLabel
            else -> text
        }
    }

    private fun normalizeNullableText(raw: String?): String? {
        val clean = raw?.trim().orEmpty()
        if (clean.isBlank()) return null
        // If repair leaves only whitespace, the result is null.
        return TextEncodingUtil.repairMojibake(clean).trim().ifBlank { null }
    }

    private fun normalizeSubscriptionUrlForImport(raw: String?): String? {
        val clean = raw?.trim().orEmpty()
        if (clean.isBlank()) return null
        return clean
    }

    private fun looksMojibake(value: String): Boolean {
        if (value.isBlank()) return false
        return TextEncodingUtil.repairMojibake(value) != value
    }

}
