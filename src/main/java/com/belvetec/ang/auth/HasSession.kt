package com.belvetec.ang.auth

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal suspend fun BackendAuthManager.hasSession(): Boolean = withContext(Dispatchers.IO) {
    // Taking the mutex keeps this read from overlapping token writes made under the lock.
    mutex.withLock {
        readTokens() != null
    }
}
