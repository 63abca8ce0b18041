package com.belvetec.ang.auth

import com.belvetec.ang.R
import org.json.JSONArray
import org.json.JSONObject

object BackendAuthManager {

    // When the bootstrap carries no keys, builds them from subscriptions that have a URL or connection string.
    internal fun MobileBootstrap.withSynthesizedKeys(): MobileBootstrap {
        // Synthesis only runs when the backend sent no keys. A non-empty key list is returned
        // unchanged, even if subscriptions also carry configs.
        if (this.keys.isNotEmpty()) return this
        val synthesizedKeys = this.subscriptions.mapNotNull { subscription ->
            val hasConfig =
                !subscription.subscriptionUrl.isNullOrBlank() ||
                !subscription.connectionString.isNullOrBlank()
            // Subscriptions with neither a URL nor a connection string are dropped. The result can
            // be empty even when subscriptions exist.
            if (!hasConfig) return@mapNotNull null

            // The id is prefixed with "subscription:". isActive is true if the flag is set or the
            // status equals "active" in any case, but normalizeStatusText sees only the flag.
            MobileKey(
                id = "subscription:${subscription.id}",
                title = normalizeDisplayLabel(subscription.title, "Ключ"),
                hostName = subscription.hostName,
                isActive = subscription.isActive || subscription.status.equals("active", ignoreCase = true),
                statusText = normalizeStatusText(subscription.status, isActive = subscription.isActive),
                expiryEpochMillis = subscription.expireAtEpochMillis,
                subscriptionUrl = subscription.subscriptionUrl,
                connectionString = subscription.connectionString,
                usedDevices = subscription.usedDevices,
                maxDevices = subscription.maxDevices,
                availableDevices = subscription.availableDevices
            )
        }
        return this.copy(keys = synthesizedKeys)
    }

    // Fills missing metadata from the fallback bootstrap; keys and subscriptions are kept as they are.
    private fun MobileBootstrap.mergeMetadataInto(
        fallback: MobileBootstrap
    ): MobileBootstrap {
        // The receiver's values win. An empty plans list counts as missing, so the fallback plans
        // are used.
        return copy(
            user = user ?: fallback.user,
            plans = if (plans.isNotEmpty()) plans else fallback.plans,
            reviewPrompt = reviewPrompt ?: fallback.reviewPrompt,
            referralProgram = referralProgram ?: fallback.referralProgram,
            subscriptionRevision = subscriptionRevision ?: fallback.subscriptionRevision,
            plansRevision = plansRevision ?: fallback.plansRevision,
            bootstrapRevision = bootstrapRevision ?: fallback.bootstrapRevision
        )
    }

    /**
     * All four of access_token, refresh_token, expires_at and refresh_expires_at are required, and
     * any missing one throws. Only token_type has a default, "Bearer".
     */
    private fun JSONObject.toAuthTokens(): AuthTokens {
        val accessToken = optNullableString("access_token")
            ?: throw MobileApiException(null, localized(R.string.err_no_access_token))
        val refreshToken = optNullableString("refresh_token")
            ?: throw MobileApiException(null, localized(R.string.err_no_refresh_token))
        val tokenType = optNullableString("token_type") ?: "Bearer"
        val expiresAtMillis = toEpochMillis(
            optNullableString("expires_at")
                ?: throw MobileApiException(null, localized(R.string.err_no_expires_at))
        )
        val refreshExpiresAtMillis = toEpochMillis(
            optNullableString("refresh_expires_at")
                ?: throw MobileApiException(null, localized(R.string.err_no_refresh_expires_at))
        )

        return AuthTokens(
            accessToken = accessToken,
            refreshToken = refreshToken,
            tokenType = tokenType,
            expiresAtMillis = expiresAtMillis,
            refreshExpiresAtMillis = refreshExpiresAtMillis
        )
    }

    /**
     * A null array gives an empty list, and entries that are not objects are skipped. One object
     * without an id still throws from toMobileKey and fails the whole list.
     */
    private fun JSONArray?.toMobileKeys(): List<MobileKey> {
        if (this == null) return emptyList()
        val result = mutableListOf<MobileKey>()
        for (index in 0 until length()) {
            val item = optJSONObject(index) ?: continue
            result += item.toMobileKey()
        }
        return result
    }

    internal fun JSONObject.toMobileKey(): MobileKey {
        // The id is tried as id, then key_id, then uuid. A key with none of them is rejected with
        // an exception.
        val id = optNullableString("id")
            ?: optNullableString("key_id")
            ?: optNullableString("uuid")
            ?: throw MobileApiException(null, localized(R.string.err_key_no_id))
        // The raw title is kept unnormalized because the free check below matches "free" or
        // "bot.local" in it. Only the normalized form goes to the display title.
        val rawTitle = optNullableString("title")
            ?: optNullableString("name")
            ?: optNullableString("key_name")
            ?: optNullableString("remark")
            ?: optNullableString("email")
        val hostName = normalizeNullableText(
            optNullableString("host_name")
                ?: optNullableString("host")
                ?: optNullableString("server_name")
                ?: optFlexibleObject("server")?.optNullableString("name")
        )
        // When no status text is present, the text is derived from the flags as "Active" or
        // "Inactive".
        val statusText = normalizeNullableText(
            optNullableString("status_text")
                ?: optNullableString("status")
                ?: optNullableString("state")
                ?: if (
                    optBooleanFlexible("is_active") ||
                    optBooleanFlexible("active") ||
                    optBooleanFlexible("enabled")
                ) "Active" else "Inactive"
        )
        // These counter key lists are repeated in toMobileSubscriptions. Keep both in step so keys
        // and subscriptions read the same fields.
        val usedDevices = optDeviceCounter(
            "used_devices",
            "usedDevices",
            "devices_used",
            "devicesCount",
            "clients_used",
            "clients",
            "hwidDevicesUsed",
            "usedDeviceCount",
            "hwidDevicesCount"
        )
        val maxDevices = optDeviceCounter(
            "max_devices",
            "maxDevices",
            "device_limit",
            "deviceLimit",
            "devices_limit",
            "clients_limit",
            "hwidDeviceLimit",
            "limitDevices"
        )
        // The available count is passed to deriveAvailableDevices together with the used and max
        // counts. It is not taken as-is.
        val availableDevices = deriveAvailableDevices(
            usedDevices = usedDevices,
            maxDevices = maxDevices,
            availableDevices = optDeviceCounter(
                "available_devices",
                "availableDevices",
                "devices_available",
                "devicesAvailable",
                "hwidDevicesAvailable"
            )
        )
        val title = formatKeyDisplayTitle(
            id = id,
            rawTitle = normalizeNullableText(rawTitle),
            hostName = hostName,
            isFree = optBooleanFlexible("is_free") ||
                rawTitle?.contains("bot.local", ignoreCase = true) == true ||
                rawTitle?.contains("free", ignoreCase = true) == true
        )

        // The four-part isActive test appears twice here and again for subscriptions. It must stay
        // identical so the flag and the status text agree. optString("status") yields "" when
        // absent, so the status check is then false.
        return MobileKey(
            id = id,
            title = title,
            hostName = hostName,
            isActive = optBooleanFlexible("is_active") ||
                optBooleanFlexible("active") ||
                optBooleanFlexible("enabled") ||
                optString("status").equals("active", ignoreCase = true),
            statusText = normalizeStatusText(
                statusText,
                isActive = optBooleanFlexible("is_active") ||
                    optBooleanFlexible("active") ||
                    optBooleanFlexible("enabled") ||
                    optString("status").equals("active", ignoreCase = true)
            ),
            expiryEpochMillis = optEpochMillisFlexible("expiry_date")
                ?: optEpochMillisFlexible("expires_at")
                ?: optEpochMillisFlexible("expire_at"),
            subscriptionUrl = normalizeSubscriptionUrlForImport(
                optNullableString("subscription_url")
                    ?: optNullableString("subscriptionUrl")
                    ?: optFlexibleObject("subscription")?.optNullableString("url")
                    ?: optFlexibleObject("links")?.optNullableString("subscription_url")
            ),
            connectionString = optNullableString("connection_string")
                ?: optNullableString("connectionString")
                ?: optFlexibleObject("connection")?.optNullableString("connection_string")
                ?: optFlexibleObject("links")?.optNullableString("connection_string"),
            usedDevices = usedDevices,
            maxDevices = maxDevices,
            availableDevices = availableDevices,
            autorenewSubscriptionId = optNullableString("autorenew_subscription_id"),
            autorenewStatus = optNullableString("autorenew_status")
        )
    }

    private fun JSONArray?.toMobileSubscriptions(): List<MobileSubscriptionInfo> {
        if (this == null) return emptyList()
        val result = mutableListOf<MobileSubscriptionInfo>()
        for (index in 0 until length()) {
            val item = optJSONObject(index) ?: continue
            val usedDevices = item.optDeviceCounter(
                "used_devices",
                "usedDevices",
                "devices_used",
                "devicesCount",
                "clients_used",
                "clients",
                "hwidDevicesUsed",
                "usedDeviceCount",
                "hwidDevicesCount"
            )
            val maxDevices = item.optDeviceCounter(
                "max_devices",
                "maxDevices",
                "device_limit",
                "deviceLimit",
                "devices_limit",
                "clients_limit",
                "hwidDeviceLimit",
                "limitDevices"
            )
            val availableDevices = deriveAvailableDevices(
                usedDevices = usedDevices,
                maxDevices = maxDevices,
                availableDevices = item.optDeviceCounter(
                    "available_devices",
                    "availableDevices",
                    "devices_available",
                    "devicesAvailable",
                    "hwidDevicesAvailable"
                )
            )
            // A missing id falls back to the array index as a string, such as "2". The index
            // counts skipped non-object entries too, and it is unique only within one response.
            result += MobileSubscriptionInfo(
                id = item.optNullableString("id")
                    ?: item.optNullableString("subscription_id")
                    ?: index.toString(),
                title = normalizeDisplayLabel(
                    item.optNullableString("title")
                        ?: item.optNullableString("name")
                        ?: item.optNullableString("profile_title"),
                    "Подписка"
                ),
                status = normalizeStatusText(
                    item.optNullableString("status"),
                    isActive = item.optBooleanFlexible("is_active") ||
                        item.optBooleanFlexible("active") ||
                        item.optBooleanFlexible("enabled") ||
                        item.optString("status").equals("active", ignoreCase = true)
                ),
                expireAtEpochMillis = item.optEpochMillisFlexible("expiry_date")
                    ?: item.optEpochMillisFlexible("expires_at"),
                subscriptionUrl = normalizeSubscriptionUrlForImport(
                    item.optNullableString("subscription_url")
                        ?: item.optNullableString("subscriptionUrl")
                        ?: item.optFlexibleObject("links")?.optNullableString("subscription_url")
                        ?: item.optFlexibleObject("subscription")?.optNullableString("url")
                ),
                connectionString = item.optNullableString("connection_string")
                    ?: item.optNullableString("connectionString")
                    ?: item.optFlexibleObject("links")?.optNullableString("connection_string"),
                usedDevices = usedDevices,
                maxDevices = maxDevices,
                availableDevices = availableDevices,
                hostName = normalizeNullableText(
                    item.optNullableString("host_name")
                        ?: item.optNullableString("host")
                        ?: item.optNullableString("server_name")
                ),
                isActive = item.optBooleanFlexible("is_active") ||
                    item.optBooleanFlexible("active") ||
                    item.optBooleanFlexible("enabled") ||
                    item.optString("status").equals("active", ignoreCase = true)
            )
        }
        return result
    }

    /**
     * Returns null when every field is at its default: not eligible, blank reason, zero or
     * negative byte counts, and not already shown.
     */
    private fun JSONObject.toMobileReviewPrompt(): MobileReviewPrompt? {
        val eligible = optBooleanFlexible("eligible")
        val reason = optNullableString("reason").orEmpty()
        // A string value is parsed first, so "1048576" gives 1048576. A missing or unparsable
        // value falls back to consumed_bytes, then consumedBytes, then 0.
        val consumedBytes = optNullableString("consumed_bytes")?.toLongOrNull()
            ?: optNullableString("consumedBytes")?.toLongOrNull()
            ?: optLong("consumed_bytes", optLong("consumedBytes", 0L))
        val thresholdBytes = optNullableString("threshold_bytes")?.toLongOrNull()
            ?: optNullableString("thresholdBytes")?.toLongOrNull()
            ?: optLong("threshold_bytes", optLong("thresholdBytes", 0L))
        val alreadyShown = optBooleanFlexible("already_shown") || optBooleanFlexible("alreadyShown")
        if (!eligible && reason.isBlank() && consumedBytes <= 0L && thresholdBytes <= 0L && !alreadyShown) {
            return null
        }
        return MobileReviewPrompt(
            eligible = eligible,
            reason = reason,
            consumedBytes = consumedBytes,
            thresholdBytes = thresholdBytes,
            alreadyShown = alreadyShown
        )
    }

    private fun JSONObject.toMobileReferralProgram(): MobileReferralProgram? {
        val enabled = optBooleanFlexible("enabled")
        val rewardType = optNullableString("reward_type")
        val rewardDays = optNullableString("reward_days")?.toIntOrNull()
            ?: optInt("reward_days", 0)
        // When referrer_reward_days is absent it defaults to rewardDays. For example, reward_days
        // 7 with no referrer field gives a referrer reward of 7.
        val referrerRewardDays = optNullableString("referrer_reward_days")?.toIntOrNull()
            ?: optInt("referrer_reward_days", rewardDays)
        val inviteeRewardDays = optNullableString("invitee_reward_days")?.toIntOrNull()
            ?: optInt("invitee_reward_days", 0)
        val inviteeBenefitText = optNullableString("invitee_benefit_text")
        val utmSource = optNullableString("utm_source")
        val referralCode = optNullableString("referral_code")
        val playStoreUrl = optNullableString("play_store_url")
        // Returns null when nothing meaningful is set. utmSource is not part of this check, so a
        // program carrying only a UTM source is discarded.
        if (
            !enabled &&
            rewardType.isNullOrBlank() &&
            rewardDays <= 0 &&
            referrerRewardDays <= 0 &&
            inviteeRewardDays <= 0 &&
            inviteeBenefitText.isNullOrBlank() &&
            referralCode.isNullOrBlank() &&
            playStoreUrl.isNullOrBlank()
        ) {
            return null
        }
        return MobileReferralProgram(
            enabled = enabled,
            rewardType = rewardType,
            rewardDays = rewardDays,
            referrerRewardDays = referrerRewardDays,
            inviteeRewardDays = inviteeRewardDays,
            inviteeBenefitText = inviteeBenefitText,
            utmSource = utmSource,
            referralCode = referralCode,
            playStoreUrl = playStoreUrl
        )
    }
}
