package com.belvetec.ang.auth

import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

internal suspend fun BackendAuthManager.markReviewPromptShown(reason: String): Boolean {
    // A blank reason returns false without touching tokens or the network.
    if (reason.isBlank()) return false
    return mutex.withLock {
        val current = readTokens() ?: return@withLock false
        val fresh = ensureFreshTokens(current) ?: return@withLock false
        runCatching {
            val response = executeAuthedPost(
                "/api/mobile/review/mark-shown",
                fresh.accessToken,
                JSONObject().put("reason", reason)
            )
            // Without an "ok" field, any 2xx status counts as success; any exception yields false.
            response.json.optBoolean("ok", response.code in 200..299)
        }.getOrDefault(false)
    }
}
