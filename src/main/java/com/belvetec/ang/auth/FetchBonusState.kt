package com.belvetec.ang.auth

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun fetchBonusState(): BonusState = withContext(Dispatchers.IO) {
    // Runs on the IO dispatcher; each attempt calls fetchBonusStateOnce inside withReadRetry.
    BackendAuthManager.withReadRetry {
        BackendAuthManager.fetchBonusStateOnce()
    }
}
