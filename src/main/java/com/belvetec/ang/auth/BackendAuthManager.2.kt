package com.belvetec.ang.auth

import android.net.Uri
import com.belvetec.ang.AppConfig
import com.belvetec.ang.handler.ClientCrashReportManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.JsonUtil
import org.json.JSONObject

// Reading and refreshing the cached bootstrap, applying device counters from incoming events, and
// building the web URLs for subscriptions, purchases and free keys. Members of this object used
// here and declared with its other members:
//   fun writeBootstrap(bootstrap: MobileBootstrap)
//   fun MobileBootstrap.withSynthesizedKeys(): MobileBootstrap?
//   fun JSONObject.optNullableString(name: String): String?
//   fun JSONObject.optFlexibleObject(name: String): JSONObject?
//   fun JSONObject.optDeviceCounter(vararg names: String): Int?
//   fun deriveAvailableDevices(used: Int?, max: Int?, available: Int?): Int?
object BackendAuthManager {
    const val PREF_AUTH_BOOTSTRAP = "pref_auth_bootstrap"
    const val PREF_AUTH_SELECTED_KEY_ID = "pref_auth_selected_key_id"
    const val PREF_BOOTSTRAP_LAST_REFRESH_AT = "pref_auth_bootstrap_last_refresh_at"
    const val PREF_FORCE_BOOTSTRAP_REFRESH_ONCE = "pref_force_bootstrap_refresh_once"
    const val PREF_PUSH_PENDING_BOOTSTRAP_REFRESH = "pref_push_pending_bootstrap_refresh"
    const val PREF_PENDING_VPN_STATE_SYNC = "pref_pending_vpn_state_sync"
    private const val BOOTSTRAP_STALE_REFRESH_MS = 86_400_000L
    private const val MOBILE_MINIAPP_VERSION = "20260312"

    fun readBootstrap(): MobileBootstrap? {
        val raw = MmkvManager.decodeSettingsString(PREF_AUTH_BOOTSTRAP)
        if (raw.isNullOrBlank()) {
            return null
        }
        // A cached bootstrap that no longer parses is dropped together with its refresh time.
        return runCatching { JsonUtil.fromJson(raw, MobileBootstrap::class.java) }
            .onFailure {
                MmkvManager.encodeSettings(PREF_AUTH_BOOTSTRAP, "")
                MmkvManager.encodeSettings(PREF_BOOTSTRAP_LAST_REFRESH_AT, 0L)
            }
            .getOrNull()
    }

    /**
     * A blank stored id is treated as no selection.
     */
    fun getSelectedKeyId(): String? =
        MmkvManager.decodeSettingsString(PREF_AUTH_SELECTED_KEY_ID)?.takeIf { it.isNotBlank() }

    fun getSelectedKey(): MobileKey? {
        val keyId = getSelectedKeyId() ?: return null
        // Returns null when the selected id is no longer present in the cached keys.
        return readBootstrap()?.keys?.firstOrNull { it.id == keyId }
    }

    fun getBootstrapLastRefreshAt(): Long =
        MmkvManager.decodeSettingsLong(PREF_BOOTSTRAP_LAST_REFRESH_AT, 0L)

    fun isBootstrapRefreshStale(ttlMs: Long): Boolean {
        val lastRefreshAt = getBootstrapLastRefreshAt()
        // A value of zero means no refresh was ever recorded. readBootstrap also resets the value
        // to zero when the cache fails to parse.
        if (lastRefreshAt <= 0L) {
            return true
        }
        return System.currentTimeMillis() - lastRefreshAt >= ttlMs
    }

    fun shouldRefreshBootstrap(
        requireUser: Boolean = false,
        requireKeys: Boolean = false,
        requireDeviceCounters: Boolean = false,
        requirePlans: Boolean = false,
        requireReferralProgram: Boolean = false,
        includePendingVpnSync: Boolean = true,
        allowSanityRefresh: Boolean = true,
    ): Boolean {
        // A missing or unreadable cache always forces a refresh.
        val bootstrap = readBootstrap() ?: return true
        if (requireUser && bootstrap.user == null) {
            return true
        }
        // Either keys or subscriptions satisfy requireKeys.
        if (requireKeys && bootstrap.keys.isEmpty() && bootstrap.subscriptions.isEmpty()) {
            return true
        }
        // A key counts as lacking counters only when all three values are null.
        // hasMissingDeviceCounters applies the same rule.
        if (requireDeviceCounters && bootstrap.keys.any { key ->
                key.usedDevices == null && key.maxDevices == null && key.availableDevices == null
            }
        ) {
            return true
        }
        if (requirePlans && bootstrap.plans.isEmpty()) {
            return true
        }
        if (requireReferralProgram && bootstrap.referralProgram == null) {
            return true
        }
        // These flags are only read here and are not cleared here.
        if (MmkvManager.decodeSettingsBool(PREF_FORCE_BOOTSTRAP_REFRESH_ONCE, false)) {
            return true
        }
        if (MmkvManager.decodeSettingsBool(PREF_PUSH_PENDING_BOOTSTRAP_REFRESH, false)) {
            return true
        }
        if (includePendingVpnSync && MmkvManager.decodeSettingsBool(PREF_PENDING_VPN_STATE_SYNC, false)) {
            return true
        }
        // 86,400,000 ms is 24 hours since the last recorded refresh.
        if (allowSanityRefresh && isBootstrapRefreshStale(BOOTSTRAP_STALE_REFRESH_MS)) {
            return true
        }
        return false
    }

    fun hasMissingDeviceCounters(): Boolean {
        // Unlike shouldRefreshBootstrap, a missing cache reports false here.
        val bootstrap = readBootstrap() ?: return false
        return bootstrap.keys.any { key ->
            key.usedDevices == null && key.maxDevices == null && key.availableDevices == null
        }
    }

    fun applyDeviceCountersFromEvent(rawData: String?): Boolean {
        // A null or unparsable event becomes a parse failure and returns false before the cached
        // bootstrap is read.
        val json = runCatching { JSONObject(rawData.orEmpty()) }.getOrNull() ?: return false
        // The payload may arrive as a nested object, or as a JSON string under "payload" or
        // "payload_json", or under "data". If none of these is found, the top-level object itself
        // is used.
        val payload = json.optJSONObject("payload")
            ?: json.optJsonObjectString("payload")
            ?: json.optJsonObjectString("payload_json")
            ?: json.optJSONObject("data")
            ?: json
        // Without a key id nothing can be matched, so the event is ignored and the cache is left
        // untouched.
        val keyId = payload.optNullableString("key_id")
            ?: payload.optNullableString("keyId")
            ?: json.optNullableString("key_id")
            ?: json.optNullableString("keyId")
            ?: return false
        val diagnostics = payload.optFlexibleObject("diagnostics") ?: json.optFlexibleObject("diagnostics")

        // Each counter is looked up in the payload, then in diagnostics, then at the top level,
        // and the first non-null value wins. The three counters may therefore come from different
        // levels of the same event.
        val usedDevices = payload.optDeviceCounter("devices_used", "usedDevices", "hwidDevicesUsed", "hwidDevicesCount")
            ?: diagnostics?.optDeviceCounter("devices_used", "usedDevices", "hwidDevicesUsed", "hwidDevicesCount")
            ?: json.optDeviceCounter("devices_used", "usedDevices", "hwidDevicesUsed", "hwidDevicesCount")
        val maxDevices = payload.optDeviceCounter("devices_limit", "maxDevices", "deviceLimit", "hwidDeviceLimit")
            ?: diagnostics?.optDeviceCounter("devices_limit", "maxDevices", "deviceLimit", "hwidDeviceLimit")
            ?: json.optDeviceCounter("devices_limit", "maxDevices", "deviceLimit", "hwidDeviceLimit")
        val availableDevices = payload.optDeviceCounter("devices_available", "availableDevices", "hwidDevicesAvailable")
            ?: diagnostics?.optDeviceCounter("devices_available", "availableDevices", "hwidDevicesAvailable")
            ?: json.optDeviceCounter("devices_available", "availableDevices", "hwidDevicesAvailable")

        if (usedDevices == null && maxDevices == null && availableDevices == null) {
            return false
        }

        // If no bootstrap can be synthesized, there is nothing to update.
        val bootstrap = readBootstrap()?.withSynthesizedKeys() ?: return false
        val numericKeyId = keyId.toLongOrNull()
        var changed = false
        var matched = false
        // Event key_id "42" matches an entry id of "42", "subscription:42" or "042", because
        // numeric ids are compared as Long values.
        val updatedKeys = bootstrap.keys.map { key ->
            val matchesKey = key.id == keyId || key.id == "subscription:$keyId" ||
                (numericKeyId != null && key.id.toLongOrNull() == numericKeyId)
            if (!matchesKey) {
                key
            } else {
                matched = true
                // A counter absent from the event keeps its stored value. The available count is
                // always recomputed from the merged used and max values.
                val nextUsed = usedDevices ?: key.usedDevices
                val nextMax = maxDevices ?: key.maxDevices
                val nextAvailable = deriveAvailableDevices(
                    nextUsed,
                    nextMax,
                    availableDevices ?: key.availableDevices
                )
                if (nextUsed != key.usedDevices || nextMax != key.maxDevices || nextAvailable != key.availableDevices) {
                    changed = true
                    key.copy(
                        usedDevices = nextUsed,
                        maxDevices = nextMax,
                        availableDevices = nextAvailable,
                    )
                } else {
                    key
                }
            }
        }
        // Keys and subscriptions are both scanned with the same rule, so one event can update
        // several entries.
        val updatedSubscriptions = bootstrap.subscriptions.map { subscription ->
            val matchesSubscription =
                subscription.id == keyId ||
                    subscription.id == "subscription:$keyId" ||
                    (numericKeyId != null && subscription.id.toLongOrNull() == numericKeyId)
            if (!matchesSubscription) {
                subscription
            } else {
                matched = true
                val nextUsed = usedDevices ?: subscription.usedDevices
                val nextMax = maxDevices ?: subscription.maxDevices
                val nextAvailable = deriveAvailableDevices(
                    nextUsed,
                    nextMax,
                    availableDevices ?: subscription.availableDevices
                )
                if (nextUsed != subscription.usedDevices ||
                    nextMax != subscription.maxDevices ||
                    nextAvailable != subscription.availableDevices
                ) {
                    changed = true
                    subscription.copy(
                        usedDevices = nextUsed,
                        maxDevices = nextMax,
                        availableDevices = nextAvailable,
                    )
                } else {
                    subscription
                }
            }
        }
        // An event for an unknown id returns false and writes nothing.
        if (!matched) {
            return false
        }
        // A match with identical values still counts as handled and returns true, but the cache is
        // not rewritten. Absent counters are logged as -1.
        if (!changed) {
            ClientCrashReportManager.recordAction(
                "device_counters_payload_seen",
                "key_id" to keyId,
                "used_devices" to (usedDevices ?: -1),
                "max_devices" to (maxDevices ?: -1),
                "available_devices" to (availableDevices ?: -1),
            )
            return true
        }
        writeBootstrap(
            bootstrap.copy(
                keys = updatedKeys,
                subscriptions = updatedSubscriptions,
            )
        )
        ClientCrashReportManager.recordAction(
            "device_counters_payload_applied",
            "key_id" to keyId,
            "used_devices" to (usedDevices ?: -1),
            "max_devices" to (maxDevices ?: -1),
            "available_devices" to (availableDevices ?: -1),
        )
        return true
    }

    /**
     * Invalid JSON text yields null, so the payload lookup continues with the next candidate.
     */
    private fun JSONObject.optJsonObjectString(name: String): JSONObject? =
        optNullableString(name)?.let { raw -> runCatching { JSONObject(raw) }.getOrNull() }

    fun buildRenewalUrl(key: MobileKey): String {
        return buildPurchaseUrl(key = key)
    }

    fun buildSubscriptionManagementPath(selectedKey: MobileKey? = getSelectedKey()): String {
        // Only positive integer ids are added. An id such as "subscription:5" produces a bare
        // "/subscribe".
        val renewalKeyId = selectedKey?.id?.toIntOrNull()?.takeIf { it > 0 }
        return Uri.parse("/subscribe")
            .buildUpon()
            .apply {
                if (renewalKeyId != null) {
                    appendQueryParameter("extend_key_id", renewalKeyId.toString())
                }
            }
            .build()
            .toString()
    }

    fun buildPurchaseUrl(key: MobileKey? = null, plan: MobilePlan? = null, paymentMethod: String? = null): String {
        // Any id that parses as Int is sent as extend_key_id. Ids that do not parse as Int are
        // omitted.
        val renewalKeyId = key?.id?.toIntOrNull()
        val normalizedPaymentMethod = paymentMethod?.takeIf { it.isNotBlank() }
        return Uri.parse(AppConfig.MOBILE_SITE_SUBSCRIBE_URL).buildUpon().apply {
            if (renewalKeyId != null) appendQueryParameter("extend_key_id", renewalKeyId.toString())
            // A plan is added only when its id is positive.
            if (plan?.id != null && plan.id > 0) appendQueryParameter("plan_id", plan.id.toString())
            if (normalizedPaymentMethod != null) appendQueryParameter("method", normalizedPaymentMethod)
            // The source parameter is appended to every purchase URL.
            appendQueryParameter("source", "android_app")
        }.build().toString()
    }

    fun buildLinkTelegramUrl(): String {
        return AppConfig.MOBILE_SITE_LINK_TELEGRAM_URL
    }

    fun buildProfileUrl(): String {
        return AppConfig.MOBILE_SITE_PROFILE_URL
    }

    fun buildFreeKeyUrl(key: MobileKey? = null): String {
        // Without a linked Telegram id, the caller is sent to the Telegram linking page instead.
        val telegramId = readBootstrap()?.user?.telegramId ?: return AppConfig.MOBILE_SITE_LINK_TELEGRAM_URL
        val freeKeyId = key?.id?.toIntOrNull()
        return Uri.parse("https://bot.service.example/miniapp").buildUpon().apply {
            appendQueryParameter("userid", telegramId.toString())
            appendQueryParameter("mver", MOBILE_MINIAPP_VERSION)
            if (freeKeyId != null) appendQueryParameter("key_id", freeKeyId.toString())
        }.build().toString()
    }

}
