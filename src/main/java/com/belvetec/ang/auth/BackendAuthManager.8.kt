package com.belvetec.ang.auth

import android.os.Build
import com.belvetec.ang.AngApplication
import com.belvetec.ang.AppConfig
import com.belvetec.ang.R
import com.belvetec.ang.dto.SubscriptionCache
import com.belvetec.ang.dto.SubscriptionItem
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.OnboardingAnalyticsManager
import com.belvetec.ang.util.Utils
import kotlinx.coroutines.delay
import okhttp3.Request
import org.json.JSONObject

object BackendAuthManager {
    private const val PENDING_TRIAL_TRACE_KEY_ID = "pref_pending_trial_trace_key_id"

    private const val PENDING_TRIAL_TRACE_STARTED_AT = "pref_pending_trial_trace_started_at"

    private const val PENDING_TRIAL_TRACE_HOME_OPENED = "pref_pending_trial_trace_home_opened"

    private const val PENDING_TRIAL_TRACE_RENDER_STARTED = "pref_pending_trial_trace_render_started"

    private const val PENDING_TRIAL_TRACE_RENDER_COMPLETED = "pref_pending_trial_trace_render_completed"

    private const val PENDING_TRIAL_TRACE_TIMEOUT_RECORDED = "pref_pending_trial_trace_timeout_recorded"

    /**
     * Resets the trial trace only when no id is given, nothing is stored, or the stored id
     * matches, so one key's call cannot wipe another key's trace.
     */
    private fun clearPendingTrialTrace(keyId: String? = null) {
        val pendingKeyId = MmkvManager.decodeSettingsString(PENDING_TRIAL_TRACE_KEY_ID).orEmpty()
        if (pendingKeyId.isNotBlank() && keyId != null && pendingKeyId != keyId) return
        MmkvManager.encodeSettings(PENDING_TRIAL_TRACE_KEY_ID, "")
        MmkvManager.encodeSettings(PENDING_TRIAL_TRACE_STARTED_AT, 0L)
        MmkvManager.encodeSettings(PENDING_TRIAL_TRACE_HOME_OPENED, false)
        MmkvManager.encodeSettings(PENDING_TRIAL_TRACE_RENDER_STARTED, false)
        MmkvManager.encodeSettings(PENDING_TRIAL_TRACE_RENDER_COMPLETED, false)
        MmkvManager.encodeSettings(PENDING_TRIAL_TRACE_TIMEOUT_RECORDED, false)
    }

    private fun tryRefreshExistingSubscriptionState(
        key: MobileKey,
        snapshot: ImportedVpnStateSnapshot,
    ): Boolean {
        // Returns false before any write when there is no stored subscription or no servers, so
        // the caller falls through to a full re-import.
        val subscription = snapshot.subscriptions.firstOrNull() ?: return false
        if (snapshot.servers.isEmpty()) return false

        // A null subscriptionUrl returns false here, before the subscription is overwritten.
        val refreshedSubscription = subscription.item.copy(
            remarks = key.title,
            url = key.subscriptionUrl ?: return false,
            enabled = true,
            autoUpdate = true,
        )
        // The edited subscription is saved before the refresh, so the failure branch has to roll
        // it back from the snapshot.
        MmkvManager.encodeSubscription(subscription.guid, refreshedSubscription)

        val refreshResult = AngConfigManager.updateConfigViaSub(
            SubscriptionCache(subscription.guid, refreshedSubscription)
        )
        // A refresh counts as usable only if it parsed configs, at least one succeeded, the server
        // list is non-empty and not every server is a placeholder.
        return if (
            refreshResult.configCount > 0 &&
            refreshResult.successCount > 0 &&
            MmkvManager.decodeAllServerList().isNotEmpty() &&
            !hasOnlyDummyServers()
        ) {
            restoreSelectedServerAfterRefresh(snapshot)
            true
        } else {
            restoreImportedVpnState(snapshot)
            false
        }
    }

    private suspend fun retryImportFromFreshBootstrap(
        key: MobileKey,
        snapshot: ImportedVpnStateSnapshot,
    ): Boolean {
        // Waits 1.2 s before asking for a new resolution of the key.
        delay(1_200)
        val refreshedResolution = refreshImportResolution(key)
        // Any exception from the import turns into false, so callers only learn whether the retry
        // worked.
        return runCatching {
            importResolvedKeyIntoVpn(refreshedResolution, snapshot)
            // Prefers the id of the currently selected import key and falls back to the freshly
            // resolved key's id.
            MmkvManager.encodeSettings(
                "pref_auth_selected_key_id",
                getSelectedImportKey(key.id)?.id ?: refreshedResolution.key.id,
            )
            true
        }.getOrDefault(false)
    }

    private suspend fun importResolvedKeyIntoVpn(
        resolution: ImportResolution,
        snapshot: ImportedVpnStateSnapshot,
    ) {
        val key = resolution.key
        // A subscription URL takes precedence; the connection string is used only when the URL is
        // null or blank.
        if (!key.subscriptionUrl.isNullOrBlank()) {
            if (tryRefreshExistingSubscriptionState(key, snapshot)) {
                ensureSelectedServerExists()
                return
            }

            // Existing servers are wiped before the temporary subscription is added, so the
            // refresh below fetches only from it.
            clearImportedVpnState()

            val tempSubscription = SubscriptionItem(
                remarks = key.title,
                url = key.subscriptionUrl,
                enabled = true,
                autoUpdate = true,
            )
            MmkvManager.encodeSubscription("", tempSubscription)

            val refreshResult = AngConfigManager.updateConfigViaSubAll()
            if (
                refreshResult.configCount > 0 &&
                refreshResult.successCount > 0 &&
                !hasOnlyDummyServers()
            ) {
                ensureSelectedServerExists()
                return
            } else {
                // Direct subscription fetch failed; ask the backend for the subscription content instead
                val backendImported = runCatching {
                    val content = fetchSubscriptionContentViaBackend(key)
                    // Falls back to "__default_subscription__" when no subscription is stored.
                    val guid = MmkvManager.decodeSubscriptions().firstOrNull()?.guid
                        ?: "__default_subscription__"
                    val (count, _) = AngConfigManager.importBatchConfig(
                        content,
                        guid,
                        false
                    )
                    count
                }.getOrDefault(0)

                if (backendImported > 0) {
                    trackProfileImportDiagnostic(
                        eventType = "subscription_import_backend_fallback_success",
                        key = key,
                        errorCode = "subscription_backend_fallback_success",
                        attrs = JSONObject().apply {
                            put("import_source", resolution.source)
                            put("config_count", backendImported)
                        },
                    )
                    ensureSelectedServerExists()
                    return
                }

                trackProfileImportDiagnostic(
                    eventType = "subscription_import_failed",
                    key = key,
                    errorCode = "subscription_import_failed",
                    attrs = JSONObject().apply {
                        put("import_source", resolution.source)
                        put("config_count", refreshResult.configCount)
                        put("success_count", refreshResult.successCount)
                        put("failure_count", refreshResult.failureCount)
                        put("skip_count", refreshResult.skipCount)
                    },
                )
                // Restores only when the snapshot had servers; otherwise the cleared state is left
                // in place.
                if (snapshot.servers.isNotEmpty()) {
                    restoreImportedVpnState(snapshot)
                }
                throw MobileApiException(400, localized(R.string.err_import_sub_key))
            }
        }

        // Reached only when the key has no subscription URL.
        if (key.connectionString.isNullOrBlank()) {
            throw MobileApiException(400, "У выбранного ключа нет subscription_url или connection_string (${resolution.source})")
        }

        importConnectionStringIntoVpn(key, snapshot)
    }

    private suspend fun fetchSubscriptionContentViaBackend(key: MobileKey): String {
        // Accepts a plain numeric id or one prefixed with "subscription:", e.g. "42" and
        // "subscription:42" both give 42.
        val keyId = key.id.toIntOrNull()
            ?: key.id.substringAfter("subscription:", "").toIntOrNull()
            ?: throw MobileApiException(400, "Key id is not numeric")
        val tokens = readTokens() ?: throw MobileApiException(401, "No active session")
        val freshTokens = ensureFreshTokens(tokens) ?: throw MobileApiException(401, "Session expired")
        val request = Request.Builder()
            .url("${AppConfig.MOBILE_API_BASE_URL}/api/mobile/keys/$keyId/subscription-content")
            .get()
            .header("Authorization", "Bearer ${freshTokens.accessToken}")
            .header("User-Agent", "v2rayNG/2.2.2")
            .header("X-VPNDone-Install-ID", getInstallInstanceId())
            .header("x-hwid", Utils.getRemnawaveHwid(AngApplication.application))
            .header("x-device-os", "Android")
            .header("x-ver-os", Build.VERSION.RELEASE ?: Build.VERSION.SDK_INT.toString())
            .header("x-device-model", Utils.getDeviceModelLabel())
            .build()

        val response = executeRaw(getPublicClient(), request)
        if (!response.isSuccessful) {
            throw MobileApiException(response.code, "Subscription backend fallback failed: HTTP ${response.code}")
        }
        // A successful response with a blank body is still an error and carries its HTTP code,
        // e.g. 200.
        return response.body.takeIf { it.isNotBlank() }
            ?: throw MobileApiException(response.code, "Subscription backend fallback returned empty content")
    }

    // True when every stored server is a "0.0.0.0" placeholder
    private fun hasOnlyDummyServers(): Boolean {
        val serverList = MmkvManager.decodeAllServerList()
        // An empty list is not "only dummy", so callers check for emptiness separately.
        if (serverList.isEmpty()) return false
        // A guid without a decodable config counts as a real server.
        return serverList.all { guid ->
            MmkvManager.decodeServerConfig(guid)?.server == "0.0.0.0"
        }
    }

    private fun importConnectionStringIntoVpn(
        key: MobileKey,
        snapshot: ImportedVpnStateSnapshot,
    ) {
        // Clears before importing; on an empty import the snapshot is the only way back.
        clearImportedVpnState()

        val (importedCount, _) = AngConfigManager.importBatchConfig(
            key.connectionString,
            "__default_subscription__",
            false
        )
        if (importedCount <= 0) {
            trackProfileImportDiagnostic(
                eventType = "connection_string_import_empty",
                key = key,
                errorCode = "connection_string_import_empty",
            )
            if (snapshot.servers.isNotEmpty()) {
                restoreImportedVpnState(snapshot)
            }
            throw MobileApiException(400, localized(R.string.err_import_conn_key))
        }

        restoreSelectedServerAfterRefresh(snapshot)
    }

    private fun trackProfileImportDiagnostic(
        eventType: String,
        key: MobileKey,
        errorCode: String,
        attrs: JSONObject = JSONObject(),
    ) {
        OnboardingAnalyticsManager.track(
            context = AngApplication.application,
            eventType = eventType,
            area = "backend_auth",
            errorCode = errorCode,
            keyId = key.id,
            extras = JSONObject().apply {
                put("had_subscription_url", !key.subscriptionUrl.isNullOrBlank())
                put("had_connection_string", !key.connectionString.isNullOrBlank())
                // Attributes are copied after the had_* flags, so an attribute with the same name
                // overwrites them.
                val attrKeys = attrs.keys()
                while (attrKeys.hasNext()) {
                    val attrKey = attrKeys.next()
                    put(attrKey, attrs.opt(attrKey))
                }
            },
        )
    }
}
