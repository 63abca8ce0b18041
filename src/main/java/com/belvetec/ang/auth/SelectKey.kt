package com.belvetec.ang.auth

import com.belvetec.ang.R
import com.belvetec.ang.handler.MmkvManager
import kotlinx.coroutines.sync.withLock

/**
 * The shared mutex keeps the bootstrap refresh, token refresh and VPN import from interleaving
 * with other holders of the lock.
 */
internal suspend fun selectKey(keyId: String): MobileKey = BackendAuthManager.mutex.withLock {
    val cachedBootstrap = BackendAuthManager.readBootstrap()
    val selectedKeyId = keyId
    val bootstrap = cachedBootstrap ?: BackendAuthManager.refreshBootstrap()
    val tokens = BackendAuthManager.readTokens()
        ?: throw MobileApiException(401, BackendAuthManager.localized(R.string.err_no_session))
    val freshTokens = BackendAuthManager.ensureFreshTokens(tokens)
        ?: throw MobileApiException(401, BackendAuthManager.localized(R.string.err_session_expired))
    // Cached bootstrap keys are checked first. The server is asked only when the id is not among
    // them.
    val selected = bootstrap.keys.firstOrNull { it.id == selectedKeyId }
        ?: BackendAuthManager.getKey(freshTokens.accessToken, selectedKeyId)
        ?: throw MobileApiException(404, BackendAuthManager.localized(R.string.err_key_not_found))
    BackendAuthManager.importKeyIntoVpn(selected)
    // This is saved only after the import returns, so an import that throws keeps the earlier
    // selection.
    MmkvManager.encodeSettings("pref_auth_selected_key_id", selected.id)
    selected
}
