package com.belvetec.ang.auth

import com.belvetec.ang.AppConfig
import com.belvetec.ang.R
import com.belvetec.ang.handler.MmkvManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

internal object BackendAuthManager {
    private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

    internal fun getPublicConfig(): MobilePublicConfig {
        val json = execute(
            getAuthClient(),
            Request.Builder()
                .url("${AppConfig.MOBILE_API_BASE_URL}/api/mobile/public-config")
                .get()
                .build()
        ).json
        val auth = json.optJSONObject("auth") ?: JSONObject()
        // IDs are trimmed and blanks dropped. The single legacy ID is appended only if it is not
        // already listed, so list IDs come first and the first one becomes googleClientId.
        val googleClientIds = buildList {
            auth.optJSONArray("google_client_ids")?.let { array ->
                for (index in 0 until array.length()) {
                    val value = array.optString(index).trim()
                    if (value.isNotBlank()) add(value)
                }
            }
            val legacyClientId = auth.optNullableString("google_client_id")?.trim().orEmpty()
            if (legacyClientId.isNotBlank() && none { it == legacyClientId }) {
                add(legacyClientId)
            }
        }
        val baseUrl = json.optString("base_url", AppConfig.MOBILE_API_BASE_URL)
        // A top-level "events" object takes precedence over one nested under "auth".
        val events = json.optJSONObject("events") ?: auth.optJSONObject("events") ?: JSONObject()
        // Google sign-in defaults to enabled exactly when at least one client ID was found.
        return MobilePublicConfig(
            baseUrl = baseUrl,
            passwordEnabled = auth.optBoolean("password_enabled", true),
            telegramEnabled = auth.optBoolean("telegram_enabled", false),
            googleEnabled = auth.optBoolean("google_enabled", googleClientIds.isNotEmpty()),
            googleClientId = googleClientIds.firstOrNull(),
            googleClientIds = googleClientIds,
            telegramDirectAuthEnabled = auth.optBoolean("telegram_direct_auth_enabled", false),
            telegramDirectAuthUrl = auth.optNullableString("telegram_direct_auth_url"),
            telegramAuthUrl = auth.optNullableString("telegram_auth_url"),
            telegramBotUsername = auth.optNullableString("telegram_bot_username"),
            telegramRedirectUri = auth.optNullableString("telegram_redirect_uri"),
            eventsEnabled = events.optBoolean("enabled", false),
            eventStreamUrl = events.optNullableString("stream_url")
                ?: json.optNullableString("event_stream_url")
                ?: auth.optNullableString("event_stream_url")
                ?: "${baseUrl.trimEnd('/')}/api/mobile/events/stream"
        )
    }

    fun isServerEventTypeRefreshWorthy(eventType: String?): Boolean {
        // Input is trimmed and matched case-sensitively; null or any unlisted type gives false.
        return when (eventType?.trim().orEmpty()) {
            "payment_success",
            "plans_updated",
            "subscription_renewed",
            "subscription_expiring",
            "subscription_expired",
            "subscription_updated",
            "subscription_deleted",
            "subscription_removed",
            "new_key_created",
            "key_deleted",
            "key_removed",
            "system_key_granted",
            "system_subscription_extended" -> true

            else -> false
        }
    }

    suspend fun streamServerEvents(onEvent: suspend (eventType: String, payloadJson: String) -> Boolean) {
        withContext(Dispatchers.IO) {
            val (call, response) = openServerEventsResponse()
            try {
                // A response without a body returns without delivering any event.
                response.body?.source()?.let { source ->
                    handleServerEventStream(source, onEvent)
                }
            } finally {
                // Both run even when onEvent or the stream throws or the coroutine is cancelled,
                // so the connection is released.
                response.close()
                call.cancel()
            }
        }
    }

    private fun toSupportMessages(array: JSONArray?): List<SupportMessage> {
        return buildList {
            array?.let { messages ->
                for (index in 0 until messages.length()) {
                    // Non-object entries are skipped, but they still use up an index in the
                    // fallback id.
                    val item = messages.optJSONObject(index) ?: continue
                    add(
                        SupportMessage(
                            id = item.optInt("message_id", item.optInt("id", index + 1)),
                            sender = item.optNullableString("sender") ?: "admin",
                            content = normalizeNullableText(item.optNullableString("content")).orEmpty(),
                            createdAt = item.optNullableString("created_at"),
                            mediaUrl = normalizeSupportMediaUrl(
                                item.optNullableString("media_url")
                                    ?: item.optNullableString("media")
                                    ?: item.optFlexibleObject("media")?.optNullableString("url")
                                    ?: item.optFlexibleObject("attachment")?.optNullableString("url")
                            ),
                            mediaMimeType = item.optNullableString("media_mime_type")
                                ?: item.optFlexibleObject("media")?.optNullableString("mime_type")
                                ?: item.optFlexibleObject("attachment")?.optNullableString("mime_type")
                        )
                    )
                }
            }
        }
    }

    internal fun postAuth(path: String, body: JSONObject): AuthPayload {
        return postAuthUrl("${AppConfig.MOBILE_API_BASE_URL}$path", body)
    }

    internal fun postAuthUrl(url: String, body: JSONObject): AuthPayload {
        // The body is copied, so adding the install ID never changes the caller's object; an ID
        // the caller sets is kept.
        val requestBody = JSONObject(body.toString()).apply {
            if (!has("install_instance_id")) {
                put("install_instance_id", getInstallInstanceId())
            }
        }
        val response = execute(
            getAuthClient(),
            Request.Builder()
                .url(url)
                .post(requestBody.toString().toRequestBody(JSON_MEDIA_TYPE))
                .header("Content-Type", "application/json")
                .build()
        )

        // A reply without tokens is an error even on a success status, and it carries that status
        // code.
        val tokens = response.json.optJSONObject("tokens")?.toAuthTokens()
            ?: throw MobileApiException(
                response.code,
                localized(R.string.err_no_tokens)
            )
        return AuthPayload(
            tokens = tokens
        )
    }

    /**
     * Fallback order: the bootstrap endpoint first, then the separate keys and subscriptions
     * endpoints, then the cache. The cache never replaces fresh data outright; it is only merged
     * with it.
     */
    internal fun fetchBootstrap(accessToken: String, forceDeviceCounters: Boolean = false): MobileBootstrap {
        val cachedBootstrap = readBootstrap()?.withSynthesizedKeys()
        val bootstrap = runCatching { getBootstrap(accessToken, forceDeviceCounters) }.getOrNull()?.withSynthesizedKeys()
        if (bootstrap != null && hasUsableAccountData(bootstrap)) {
            return cachedBootstrap?.let { notNull -> bootstrap.mergeMetadataInto(notNull) } ?: bootstrap
        }

        // Failures here become empty lists, so these two calls never throw; only the branch at 174
        // turns total failure into an error.
        val keys = runCatching { getKeys(accessToken) }.getOrElse { emptyList() }
        val subscriptions = runCatching { getSubscriptions(accessToken) }.getOrElse { emptyList() }

        return if (bootstrap != null) {
            val merged = bootstrap.copy(
                keys = keys.ifEmpty { bootstrap.keys },
                subscriptions = subscriptions.ifEmpty { bootstrap.subscriptions }
            )
            // The cache becomes the receiver only when the merged result still has nothing usable
            // and the cache does.
            if (!hasUsableAccountData(merged) && cachedBootstrap != null && hasUsableAccountData(cachedBootstrap)) {
                cachedBootstrap.mergeMetadataInto(merged)
            } else if (cachedBootstrap != null) {
                merged.mergeMetadataInto(cachedBootstrap)
            } else {
                merged
            }
        } else if (keys.isEmpty() && subscriptions.isEmpty()) {
            // Reached only when the bootstrap call failed and both separate calls gave empty
            // lists.
            throw MobileApiException(500, localized(R.string.err_load_account))
        } else {
            val fallback = MobileBootstrap(
                user = cachedBootstrap?.user,
                keys = keys,
                subscriptions = subscriptions,
                plans = cachedBootstrap?.plans.orEmpty(),
                reviewPrompt = cachedBootstrap?.reviewPrompt,
                referralProgram = cachedBootstrap?.referralProgram
            )
            cachedBootstrap?.let { fallback.mergeMetadataInto(it) } ?: fallback
        }
    }

    /**
     * A subscription counts only if it has a non-blank URL or connection string; any key counts.
     */
    private fun hasUsableAccountData(bootstrap: MobileBootstrap): Boolean {
        return bootstrap.keys.isNotEmpty() || bootstrap.subscriptions.any { subscription ->
            !subscription.subscriptionUrl.isNullOrBlank() ||
                !subscription.connectionString.isNullOrBlank()
        }
    }

    /**
     * Empty lists count as a real answer only when a user came back with them; without a user they
     * are treated as a failed load.
     */
    private fun isAuthoritativeEmptyBootstrap(bootstrap: MobileBootstrap): Boolean {
        if (bootstrap.user == null) return false
        return bootstrap.keys.isEmpty() && bootstrap.subscriptions.isEmpty()
    }

    internal fun selectUsableBootstrap(
        freshBootstrap: MobileBootstrap?,
        fallbackBootstrap: MobileBootstrap?
    ): MobileBootstrap {
        val normalizedFresh = freshBootstrap?.withSynthesizedKeys()
        val normalizedFallback = fallbackBootstrap?.withSynthesizedKeys()
        // Precedence: usable fresh data, then usable fallback, then a fresh empty account. Usable
        // fallback data therefore wins over a fresh account that is confirmed empty.
        return when {
            normalizedFresh != null && hasUsableAccountData(normalizedFresh) ->
                normalizedFallback?.let { notNull2 ->
                    normalizedFresh.mergeMetadataInto(notNull2)
                } ?: normalizedFresh

            normalizedFallback != null && hasUsableAccountData(normalizedFallback) ->
                normalizedFresh?.let { notNull2 ->
                    normalizedFallback.mergeMetadataInto(notNull2)
                } ?: normalizedFallback

            normalizedFresh != null && isAuthoritativeEmptyBootstrap(normalizedFresh) ->
                normalizedFallback?.let { notNull2 ->
                    normalizedFresh.mergeMetadataInto(notNull2)
                } ?: normalizedFresh

            else -> throw MobileApiException(503, localized(R.string.err_load_keys))
        }
    }

    private fun finalizeAuthenticatedSession(
        tokens: AuthTokens,
        publicConfig: MobilePublicConfig?,
        bootstrap: MobileBootstrap?,
        allowDeferredBootstrap: Boolean = false,
        forceFreshServerSelection: Boolean = true
    ): MobileBootstrap {
        val normalizedBootstrap = bootstrap?.withSynthesizedKeys()
        val usableBootstrap = normalizedBootstrap
            ?.takeIf(::hasUsableAccountData)
        // A deferred login with no usable data keeps the existing imported and selected server
        // state.
        if (forceFreshServerSelection && (usableBootstrap != null || !allowDeferredBootstrap)) {
            clearImportedVpnState()
            clearSelectedServerState()
            // Force the initial server selector to appear
            MmkvManager.encodeSettings("pref_force_initial_server_selection", true)
        }
        // Tokens are stored before the checks at 246 and 254, so they stay saved even when this
        // method throws.
        writeTokens(tokens)
        publicConfig?.let(::writePublicConfig)
        if (usableBootstrap != null) {
            val selectedKey = resolveSelectedKey(usableBootstrap)
                ?: throw MobileApiException(503, localized(R.string.err_load_keys))
            MmkvManager.encodeSettings("pref_auth_selected_key_id", selectedKey.id)
            writeBootstrap(usableBootstrap)
            MmkvManager.encodeSettings("pref_session_logged_in", true)
            recordAppliedState(usableBootstrap, "authenticated_session", false)
            return usableBootstrap
        }
        if (!allowDeferredBootstrap) {
            throw MobileApiException(503, localized(R.string.err_load_keys))
        }
        // A deferred session is marked logged in, with no selected key and an empty stored
        // bootstrap.
        MmkvManager.encodeSettings("pref_auth_selected_key_id", "")
        val deferredBootstrap = MobileBootstrap(null, emptyList(), emptyList(), emptyList())
        writeBootstrap(deferredBootstrap)
        MmkvManager.encodeSettings("pref_session_logged_in", true)
        return deferredBootstrap
    }

    private fun getBootstrap(accessToken: String, forceDeviceCounters: Boolean = false): MobileBootstrap {
        val path = if (forceDeviceCounters) {
            "/api/mobile/bootstrap?force_device_counters=1"
        } else {
            "/api/mobile/bootstrap"
        }
        val json = executeAuthed(path, accessToken).json
        // Accepts the payload wrapped in "data", "result" or "payload", or unwrapped at the root.
        val resultObject = json.optJSONObject("data")
            ?: json.optJSONObject("result")
            ?: json.optJSONObject("payload")
            ?: json
        return MobileBootstrap(
            user = resultObject.optFlexibleObject("user")?.toMobileUser(),
            keys = resultObject.optFlexibleArray("keys").toMobileKeys(),
            subscriptions = resultObject.optFlexibleArray("subscriptions").toMobileSubscriptions(),
            plans = resultObject.optFlexibleArray("plans").toMobilePlans(),
            reviewPrompt = resultObject.optFlexibleObject("review_prompt")?.toMobileReviewPrompt(),
            referralProgram = resultObject.optFlexibleObject("referral_program")?.toMobileReferralProgram(),
            subscriptionRevision = resultObject.optNullableString("subscription_revision"),
            plansRevision = resultObject.optNullableString("plans_revision"),
            bootstrapRevision = resultObject.optNullableString("bootstrap_revision")
        )
    }

}
