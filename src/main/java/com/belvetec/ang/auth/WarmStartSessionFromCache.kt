package com.belvetec.ang.auth

import com.belvetec.ang.handler.MmkvManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal suspend fun BackendAuthManager.warmStartSessionFromCache(): Boolean = withContext(Dispatchers.IO) {
    mutex.withLock {
        // Fails without writing anything unless both a cached bootstrap and a resolvable selected
        // key exist.
        val bootstrap = readBootstrap()?.withSynthesizedKeys() ?: return@withContext false
        val selectedKey = resolveSelectedKey(bootstrap) ?: return@withContext false
        MmkvManager.encodeSettings("pref_auth_selected_key_id", selectedKey.id)
        val hasBootstrapServer = MmkvManager.decodeAllServerList()
            .any { MmkvManager.decodeServerConfig(it) != null }
        // The key id is already saved, even when no stored server decodes and this returns false.
        if (!hasBootstrapServer) return@withContext false
        val selectedServer = MmkvManager.selectServer.orEmpty()
        if (selectedServer.isBlank() || MmkvManager.decodeServerConfig(selectedServer) == null) {
            ensureSelectedServerExists()
        }
        MmkvManager.decodeAllServerList().isNotEmpty()
    }
}
