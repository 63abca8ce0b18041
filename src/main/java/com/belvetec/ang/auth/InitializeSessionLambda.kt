package com.belvetec.ang.auth

import com.belvetec.ang.R
import com.belvetec.ang.handler.MmkvManager
import kotlinx.coroutines.sync.withLock

/**
 * Restores the session under the shared mutex, using stored tokens and falling back to cached data
 * whenever a network step fails.
 */
private class InitializeSessionLambda(
) {
    suspend operator fun invoke(): MobileBootstrap = with(BackendAuthManager) { mutex.withLock {
        // If fetching the public config fails, the cached copy is used instead.
        val publicConfig = runCatching { getPublicConfig() }.getOrElse { readPublicConfig() }
        if (publicConfig != null) {
            writePublicConfig(publicConfig)
        }
        // No stored tokens means there is no session to restore, so this fails with 401.
        val tokens = readTokens() ?: throw MobileApiException(401, localized(R.string.err_no_session))
        val freshTokens = ensureFreshTokens(tokens) ?: throw MobileApiException(401, localized(R.string.err_session_expired))
        // A failed fetch becomes null, so the stored bootstrap can still be selected.
        val remoteBootstrap = runCatching { fetchBootstrap(freshTokens.accessToken) }.getOrNull()
        val bootstrap = selectUsableBootstrap(remoteBootstrap, readBootstrap())
        val selectedKey = resolveSelectedKey(bootstrap)
            ?: throw MobileApiException(503, localized(R.string.err_load_keys))
        // The session is marked logged in only after a key was resolved.
        MmkvManager.encodeSettings("pref_auth_selected_key_id", selectedKey.id)
        writeBootstrap(bootstrap)
        MmkvManager.encodeSettings("pref_session_logged_in", true)
        recordAppliedState(bootstrap, "initialize_session", false)
        return@withLock bootstrap
    } }
}
