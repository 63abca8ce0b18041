package com.belvetec.ang.auth

import com.belvetec.ang.AngApplication
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.OnboardingAnalyticsManager
import kotlinx.coroutines.delay
import org.json.JSONObject

object BackendAuthManager {

private const val SELECTED_KEY_ID = "pref_auth_selected_key_id"

    private suspend fun importKeyIntoVpn(key: MobileKey) {
        // Snapshot before any import attempt so that a failure on every attempt can put the VPN
        // back to how it was.
        val previousState = snapshotImportedVpnState()
        val selectedKeyId = key.id
        // Both start events are sent with identical metadata, and each later outcome is also sent
        // under two names.
        OnboardingAnalyticsManager.track(
            AngApplication.application,
            "profile_import_started",
            "backend_auth",
            keyId = key.id,
            metadata = JSONObject().apply {
                put("had_subscription_url", !key.subscriptionUrl.isNullOrBlank())
                put("had_connection_string", !key.connectionString.isNullOrBlank())
            },
        )
        OnboardingAnalyticsManager.track(
            AngApplication.application,
            "auto_import_started",
            "backend_auth",
            keyId = key.id,
            metadata = JSONObject().apply {
                put("had_subscription_url", !key.subscriptionUrl.isNullOrBlank())
                put("had_connection_string", !key.connectionString.isNullOrBlank())
            },
        )
        try {
            val bootstrap = readBootstrap()
            // The first attempt uses the cached bootstrap; only the retries resolve the key again.
            val initialResolution = resolveImportResolution(key, bootstrap, "cached_bootstrap")

            val firstAttemptFailure = runCatching {
                importResolvedKeyIntoVpn(initialResolution, previousState)
            }.exceptionOrNull()

            // On failure, retry with a freshly resolved key: once after 3s, then once more after 6s.
            if (firstAttemptFailure != null) {
                val retryFailure = runCatching {
                    delay(3_000)
                    val retryResolution = refreshImportResolution(key)
                    importResolvedKeyIntoVpn(retryResolution, previousState)
                }.exceptionOrNull()
                if (retryFailure != null) {
                    // This last attempt is not wrapped, so its exception reaches the catch below.
                    // That makes at most three attempts.
                    delay(6_000)
                    val finalRetryResolution = refreshImportResolution(key)
                    importResolvedKeyIntoVpn(finalRetryResolution, previousState)
                }
            }

            // The stored selection can differ from the passed key after a refresh; fall back to
            // the passed key when none is found.
            val selectedKey = getSelectedImportKey(selectedKeyId) ?: key
            MmkvManager.encodeSettings(SELECTED_KEY_ID, selectedKey.id)
            OnboardingAnalyticsManager.track(
                AngApplication.application,
                "profile_import_success",
                "backend_auth",
                keyId = selectedKey.id,
                metadata = JSONObject().apply {
                    put("had_subscription_url", !selectedKey.subscriptionUrl.isNullOrBlank())
                    put("had_connection_string", !selectedKey.connectionString.isNullOrBlank())
                },
            )
            OnboardingAnalyticsManager.track(
                AngApplication.application,
                "auto_import_completed",
                "backend_auth",
                keyId = selectedKey.id,
                metadata = JSONObject().apply {
                    put("had_subscription_url", !selectedKey.subscriptionUrl.isNullOrBlank())
                    put("had_connection_string", !selectedKey.connectionString.isNullOrBlank())
                },
            )
            clearPendingTrialTrace(selectedKey.id)
        } catch (e: Throwable) {
            val selectedKey = getSelectedImportKey(selectedKeyId) ?: key
            OnboardingAnalyticsManager.track(
                AngApplication.application,
                "profile_import_failed",
                "backend_auth",
                reasonCode = "profile_import_error",
                reasonDetail = e.message,
                keyId = selectedKey.id,
                metadata = JSONObject().apply {
                    put("had_subscription_url", !selectedKey.subscriptionUrl.isNullOrBlank())
                    put("had_connection_string", !selectedKey.connectionString.isNullOrBlank())
                },
            )
            clearPendingTrialTrace(selectedKey.id)
            // Restore only after the failure event is tracked, then rethrow so callers still see
            // the error.
            restoreImportedVpnState(previousState)
            throw e
        }
    }

}
