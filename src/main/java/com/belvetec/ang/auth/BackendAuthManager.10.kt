package com.belvetec.ang.auth

import com.belvetec.ang.AngApplication
import com.belvetec.ang.AppConfig
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.OnboardingAnalyticsManager
import com.belvetec.ang.util.JsonUtil
import java.security.SecureRandom
import java.util.Base64
import org.json.JSONObject

object BackendAuthManager {

    private fun findAutoServerGuid(serverList: List<String>): String? {
        for (guid in serverList) {
            val item = MmkvManager.decodeServerConfig(guid) ?: continue
            if (isAutoServerRemark(item.remarks)) return guid
        }
        return null
    }

    private fun isAutoServerRemark(remarks: String?): Boolean {
        // Lowercases the remark, turns every character that is not a letter, digit or whitespace
        // into a space, then collapses runs of whitespace. For example, "Auto-NL" becomes "auto
        // nl".
        val normalized = remarks
            ?.trim()
            ?.lowercase()
            ?.replace(Regex("[^\\p{L}\\p{N}\\s]"), " ")
            ?.replace(Regex("\\s+"), " ")
            .orEmpty()
        if (normalized.isBlank()) return false
        // Any remark containing either word matches, in Cyrillic or Latin, not only an exact
        // remark.
        return normalized == "авто" ||
            normalized == "auto" ||
            normalized.contains("авто") ||
            normalized.contains("auto")
    }

    private fun snapshotImportedVpnState(): ImportedVpnStateSnapshot {
        return ImportedVpnStateSnapshot(
            selectedServerGuid = MmkvManager.getSelectServer(),
            selectedServerUpdatedAt = MmkvManager.decodeSettingsLong("pref_selected_server_updated_at", 0L),
            selectedKeyId = selectedKeyId,
            subscriptions = MmkvManager.decodeSubscriptions().map { item ->
                ImportedSubscriptionSnapshot(
                    guid = item.guid,
                    item = item.subscription.copy()
                )
            },
            servers = MmkvManager.decodeAllServerList().mapNotNull { guid ->
                val profile = MmkvManager.decodeServerConfig(guid) ?: return@mapNotNull null
                ImportedServerSnapshot(
                    guid = guid,
                    profile = profile.copy(),
                    rawConfig = MmkvManager.decodeServerRaw(guid)
                )
            }
        )
    }

    private fun restoreImportedVpnState(snapshot: ImportedVpnStateSnapshot) {
        // Everything is wiped first, so servers or subscriptions added after the snapshot don't
        // survive the restore.
        clearImportedVpnState()
        snapshot.subscriptions.forEach { item ->
            MmkvManager.encodeSubscription(item.guid, item.item)
        }
        snapshot.servers.forEach { item ->
            MmkvManager.encodeServerConfig(item.guid, item.profile)
            item.rawConfig?.let { raw ->
                MmkvManager.encodeServerRaw(item.guid, raw)
            }
        }
        // A blank saved guid leaves the selection untouched.
        snapshot.selectedServerGuid?.takeIf { it.isNotBlank() }?.let { guid ->
            MmkvManager.setSelectServer(guid)
        }
        MmkvManager.encodeSettings(
            "pref_selected_server_updated_at",
            snapshot.selectedServerUpdatedAt
        )
        snapshot.selectedKeyId?.takeIf { it.isNotBlank() }?.let { keyId ->
            MmkvManager.encodeSettings("pref_auth_selected_key_id", keyId)
        }
    }

    private fun selectInitialServerAfterAuth() {
        val serverList = MmkvManager.decodeAllServerList()
        if (serverList.isEmpty()) {
            // With no servers, the selection is reset to an empty guid.
            MmkvManager.setSelectServer("")
            return
        }

        // Prefers the first server whose remark looks like an auto server. Otherwise it falls back
        // to the first server in list order.
        val preferredGuid = findAutoServerGuid(serverList)
            ?: serverList.firstOrNull()
            ?: ""

        // Also covers a list whose chosen entry is a blank guid.
        if (preferredGuid.isBlank()) {
            MmkvManager.setSelectServer("")
            return
        }

        MmkvManager.setSelectServer(preferredGuid)
        rememberSelectedServer(preferredGuid)
    }

    private fun clearImportedVpnState() {
        // Both lists are copied with toList() before removal, so the loop doesn't iterate a list
        // it is shrinking.
        MmkvManager.decodeSubscriptions().toList().forEach { item ->
            MmkvManager.removeSubscription(item.guid)
        }
        MmkvManager.decodeAllServerList().toList().forEach { guid ->
            MmkvManager.removeServer(guid)
        }
    }

    private fun clearSelectedServerState() {
        MmkvManager.setSelectServer("")
        MmkvManager.encodeSettings("pref_selected_server_guid", "")
        MmkvManager.encodeSettings("pref_selected_server_updated_at", 0L)
        MmkvManager.encodeSettings("pref_selected_server_identity", "")
        MmkvManager.encodeSettings("pref_selected_server_endpoint", "")
        MmkvManager.encodeSettings("pref_selected_server_title", "")
        MmkvManager.encodeSettings("pref_app_code_value", "")
        MmkvManager.encodeSettings("pref_app_code_expires_at", 0L)
    }

    private fun clearAuthState() {
        MmkvManager.encodeSettings("pref_auth_access_token", "")
        MmkvManager.encodeSettings("pref_auth_refresh_token", "")
        MmkvManager.encodeSettings("pref_auth_token_type", "")
        MmkvManager.encodeSettings("pref_auth_expires_at", 0L)
        MmkvManager.encodeSettings("pref_auth_refresh_expires_at", 0L)
        MmkvManager.encodeSettings("pref_auth_selected_key_id", "")
        MmkvManager.encodeSettings("pref_auth_public_config", "")
        MmkvManager.encodeSettings("pref_auth_bootstrap", "")
        MmkvManager.encodeSettings("pref_auth_pending_telegram_state", "")
        MmkvManager.encodeSettings("pref_auth_last_login", "")
        MmkvManager.encodeSettings("pref_auth_last_password", "")
        MmkvManager.encodeSettings("pref_push_last_token", "")
        // The push user id resets to -1, not 0.
        MmkvManager.encodeSettings("pref_push_last_registered_user_id", -1L)
        MmkvManager.encodeSettings("pref_push_last_deeplink_target", "")
        MmkvManager.encodeSettings("pref_push_last_event_type", "")
        MmkvManager.encodeSettings("pref_push_pending_device_counters_refresh", false)
        MmkvManager.encodeSettings("pref_selected_server_guid", "")
        MmkvManager.encodeSettings("pref_selected_server_identity", "")
        MmkvManager.encodeSettings("pref_selected_server_endpoint", "")
        MmkvManager.encodeSettings("pref_selected_server_title", "")
        MmkvManager.encodeSettings("pref_force_initial_server_selection", false)
        MmkvManager.encodeSettings("pref_session_logged_in", false)
    }

    private fun writeTokens(tokens: AuthTokens) {
        MmkvManager.encodeSettings("pref_auth_access_token", tokens.accessToken)
        MmkvManager.encodeSettings("pref_auth_refresh_token", tokens.refreshToken)
        MmkvManager.encodeSettings("pref_auth_token_type", tokens.tokenType)
        MmkvManager.encodeSettings("pref_auth_expires_at", tokens.expiresAtEpochMillis)
        MmkvManager.encodeSettings("pref_auth_refresh_expires_at", tokens.refreshExpiresAtEpochMillis)
    }

    private fun readTokens(): AuthTokens? {
        // Returns null unless both tokens are non-blank and both expiries are positive. A missing
        // token type falls back to "Bearer".
        val accessToken = MmkvManager.decodeSettingsString("pref_auth_access_token").orEmpty().takeIf { it.isNotBlank() } ?: return null
        val refreshToken = MmkvManager.decodeSettingsString("pref_auth_refresh_token").orEmpty().takeIf { it.isNotBlank() } ?: return null
        val tokenType = MmkvManager.decodeSettingsString("pref_auth_token_type", "Bearer") ?: "Bearer"
        val accessExpiry = MmkvManager.decodeSettingsLong("pref_auth_expires_at", 0L)
        val refreshExpiry = MmkvManager.decodeSettingsLong("pref_auth_refresh_expires_at", 0L)
        if (accessExpiry <= 0L || refreshExpiry <= 0L) {
            return null
        }
        return AuthTokens(accessToken, refreshToken, tokenType, accessExpiry, refreshExpiry)
    }

    private fun writePublicConfig(config: MobilePublicConfig) {
        // Config is normalized both when stored and when read, so values saved before a default
        // existed still get it on load.
        MmkvManager.encodeSettings("pref_auth_public_config", JsonUtil.toJson(config.normalized()))
        MmkvManager.encodeSettings("pref_auth_public_config_last_refresh_at", System.currentTimeMillis())
    }

    private fun readPublicConfig(): MobilePublicConfig? {
        val raw = MmkvManager.decodeSettingsString("pref_auth_public_config").orEmpty().takeIf { it.isNotBlank() } ?: return null
        val config = JsonUtil.fromJson(raw, MobilePublicConfig::class.java) ?: return null
        return config.normalized()
    }

    private fun isPublicConfigFresh(ttlMs: Long): Boolean {
        val lastRefreshAt = MmkvManager.decodeSettingsLong("pref_auth_public_config_last_refresh_at", 0L)
        // A timestamp of zero means the config was never refreshed, so it counts as stale. A ttlMs
        // of zero or less never counts as fresh.
        if (lastRefreshAt <= 0L) return false
        return (System.currentTimeMillis() - lastRefreshAt) < ttlMs
    }

    private fun writeBootstrap(bootstrap: MobileBootstrap) {
        MmkvManager.encodeSettings("pref_auth_bootstrap", JsonUtil.toJson(bootstrap))
        MmkvManager.encodeSettings(
            "pref_auth_bootstrap_last_refresh_at",
            System.currentTimeMillis()
        )
    }

    /**
     * The keyId default reads selectedKeyId at each call, not once.
     */
    private fun recordAppliedState(
        bootstrap: MobileBootstrap,
        source: String,
        vpnStateApplied: Boolean,
        keyId: String? = this.selectedKeyId
    ) {
        val payload = JSONObject()
        // Revision fields are only sent when non-blank. The counts and the applied flag are always
        // sent.
        bootstrap.bootstrapRevision?.takeIf { it.isNotBlank() }?.let { payload.put("bootstrap_revision", it) }
        bootstrap.subscriptionRevision?.takeIf { it.isNotBlank() }?.let { payload.put("subscription_revision", it) }
        bootstrap.plansRevision?.takeIf { it.isNotBlank() }?.let { payload.put("plans_revision", it) }
        payload.put("vpn_state_applied", vpnStateApplied)
        payload.put("keys_count", bootstrap.keys.size)
        payload.put("plans_count", bootstrap.plans.size)
        payload.put("subscriptions_count", bootstrap.subscriptions.size)
        OnboardingAnalyticsManager.track(
            context = AngApplication.application,
            eventType = "state_applied",
            source = source,
            selectedKeyId = keyId,
            details = payload
        )
        // Flushes right after tracking instead of waiting for a later batch.
        OnboardingAnalyticsManager.flushAsync(AngApplication.application, true)
    }

    /**
     * Uses 24 random bytes, which encode to exactly 32 URL-safe Base64 characters with no padding.
     */
    private fun randomState(): String {
        val bytes = ByteArray(24)
        SecureRandom().nextBytes(bytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    // Tokens count as expired 30 seconds before their actual expiry.
    private fun AuthTokens.isAccessExpired(): Boolean {
        // For example, with expiresAtEpochMillis at 1_000_000 the token counts as expired from
        // 970_000 onward.
        return System.currentTimeMillis() >= expiresAtEpochMillis - 30_000L
    }

    private fun AuthTokens.isRefreshExpired(): Boolean {
        return System.currentTimeMillis() >= refreshExpiresAtEpochMillis - 30_000L
    }

    // Fills in defaults for blank fields and cleans up the Google client id list.
    private fun MobilePublicConfig.normalized(): MobilePublicConfig {
        // Trims entries and drops null or blank ones. Duplicates are removed in first-seen order.
        val clientIds = (googleClientIds ?: emptyList())
            .mapNotNull { it?.trim() }
            .filter { it.isNotBlank() }
            .distinct()
        // A blank primary id falls back to the first id from the cleaned list.
        val primaryClientId = googleClientId?.trim()?.takeIf { it.isNotBlank() }
            ?: clientIds.firstOrNull()
        // Google sign-in counts as enabled whenever any client id exists, even if the flag came in
        // false.
        val googleEnabled = if (googleEnabled || clientIds.isNotEmpty()) {
            true
        } else {
            !primaryClientId.isNullOrBlank()
        }
        val normalizedBaseUrl = baseUrl.ifBlank { AppConfig.MOBILE_API_BASE_URL }
        return copy(
            baseUrl = normalizedBaseUrl,
            googleEnabled = googleEnabled,
            googleClientId = primaryClientId,
            googleClientIds = clientIds,
            telegramAuthUrl = telegramAuthUrl?.takeIf { it.isNotBlank() } ?: AppConfig.MOBILE_TELEGRAM_AUTH_URL,
            telegramRedirectUri = telegramRedirectUri?.takeIf { it.isNotBlank() } ?: "exampleapp://auth/telegram",
            eventStreamUrl = eventStreamUrl?.takeIf { it.isNotBlank() } ?: "${normalizedBaseUrl.trimEnd('/')}/api/mobile/events/stream"
        )
    }
}
