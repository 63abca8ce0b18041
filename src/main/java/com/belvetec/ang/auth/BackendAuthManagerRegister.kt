package com.belvetec.ang.auth

import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

internal suspend fun BackendAuthManager.register(username: String, email: String, password: String): MobileBootstrap {
    // Keeps the mutex through the request and session setup, so no other locked call sees a
    // half-finished login.
    return mutex.withLock {
            val payload = postAuth(
                "/api/mobile/auth/register",
                JSONObject()
                    .put("username", username)
                    .put("email", email)
                    .put("password", password),
            )
            val publicConfig = readPublicConfig()
            finalizeAuthenticatedSession(payload.tokens, publicConfig, null, true)
        }
}
