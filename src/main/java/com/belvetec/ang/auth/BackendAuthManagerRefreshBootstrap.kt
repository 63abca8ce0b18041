package com.belvetec.ang.auth

import com.belvetec.ang.R
import com.belvetec.ang.handler.ClientCrashReportManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.V2RayServiceManager
import kotlinx.coroutines.sync.withLock

/**
 * Holds the manager's mutex for the whole refresh, so token renewal, the bootstrap write and the
 * settings flags never interleave with another locked call.
 */
internal suspend fun BackendAuthManager.refreshBootstrap(syncVpnState: Boolean, forceDeviceCounters: Boolean): MobileBootstrap {
    return mutex.withLock {
        ClientCrashReportManager.recordAction(
            "refresh_bootstrap_start",
            "sync_vpn_state" to syncVpnState,
            "force_device_counters" to forceDeviceCounters,
        )
        val tokens = readTokens() ?: throw MobileApiException(401, localized(R.string.err_no_session))
        val freshTokens = ensureFreshTokens(tokens) ?: throw MobileApiException(401, localized(R.string.err_session_expired))
        // A failed fetch is caught and becomes null, so selectUsableBootstrap is offered only the
        // stored bootstrap.
        val authenticatedBootstrap = runCatching {
            fetchBootstrap(freshTokens.accessToken, forceDeviceCounters)
        }
        val bootstrap = selectUsableBootstrap(
            authenticatedBootstrap.getOrNull(),
            readBootstrap(),
        )
        writeBootstrap(bootstrap)
        // Stamped even when the stored copy was used because the fetch failed.
        MmkvManager.encodeSettings("pref_last_bootstrap_sync_at", System.currentTimeMillis().toString())
        ClientCrashReportManager.recordAction(
            "refresh_bootstrap_success",
            "keys" to bootstrap.keys.size,
            "subscriptions" to bootstrap.subscriptions.size,
            "plans" to bootstrap.plans.size,
            "has_review_prompt" to (bootstrap.reviewPrompt != null),
            "has_referral_program" to (bootstrap.referralProgram != null),
        )
        // No keys and no subscriptions: the selected key is cleared, and a pending VPN sync is
        // dropped only when no servers remain.
        if (bootstrap.keys.isEmpty() && bootstrap.subscriptions.isEmpty()) {
            MmkvManager.encodeSettings("pref_auth_selected_key_id", "")
            if (MmkvManager.decodeAllServerList().isEmpty()) {
                MmkvManager.encodeSettings("pref_pending_vpn_state_sync", false)
            }
            // One-shot refresh flags clear only after a real server fetch, so falling back to
            // stored data leaves them set for another try.
            if (authenticatedBootstrap.isSuccess) {
                MmkvManager.encodeSettings("pref_force_bootstrap_refresh_once", false)
                MmkvManager.encodeSettings("pref_push_pending_bootstrap_refresh", false)
            }
            bootstrap
        } else {
            val selectedKey = resolveSelectedKey(bootstrap)
                ?: throw MobileApiException(503, localized(R.string.err_load_keys))

            if (syncVpnState) {
                val hasNoServers = MmkvManager.decodeAllServerList().isEmpty()
                val autoServersSelected = V2RayServiceManager.isRunning && isAutoSelected
                // A running service with a manually chosen server is left alone; the sync is deferred instead.
                val shouldSyncSelectedKey =
                    !V2RayServiceManager.isRunning || hasNoServers || autoServersSelected
                if (shouldSyncSelectedKey) {
                    syncSelectedKeyVpnStateIfNeeded(selectedKey, false, true)
                    MmkvManager.encodeSettings("pref_pending_vpn_state_sync", false)
                    if (autoServersSelected) {
                        notifyServiceAutoServersUpdated()
                    }
                } else {
                    MmkvManager.encodeSettings("pref_pending_vpn_state_sync", true)
                }
            }
            // A pending sync is recorded only when the service is stopped.
            val shouldRecordPendingSync = syncVpnState && !V2RayServiceManager.isRunning
            recordAppliedState(bootstrap, "refresh_bootstrap", shouldRecordPendingSync)
            if (authenticatedBootstrap.isSuccess) {
                MmkvManager.encodeSettings("pref_force_bootstrap_refresh_once", false)
                MmkvManager.encodeSettings("pref_push_pending_bootstrap_refresh", false)
            }
            bootstrap
        }
    }
}
