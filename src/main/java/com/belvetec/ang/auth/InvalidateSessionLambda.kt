package com.belvetec.ang.auth

import kotlinx.coroutines.sync.withLock

private class InvalidateSessionLambda(
    private val clearVpnState: Boolean,
) {
    suspend operator fun invoke() {
        with(BackendAuthManager) { mutex.withLock {
            // Auth state is always cleared; imported VPN state is cleared only when clearVpnState
            // is set.
            clearAuthState()
            if (clearVpnState) {
                clearImportedVpnState()
            }
        } }
    }
}
