package com.belvetec.ang.auth

import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

private class LoginLambda(
    private val loginOrEmail: String,
    private val password: String,
) {
    suspend operator fun invoke(): MobileBootstrap = with(BackendAuthManager) { mutex.withLock {
        val response = postAuth(
            "/api/mobile/auth/login",
            JSONObject()
                .put("login", loginOrEmail)
                .put("email", loginOrEmail)
                .put("password", password),
        )
        // Uses the cached public config, which may be null; nothing is fetched here.
        return@withLock finalizeAuthenticatedSession(
            response.tokens,
            readPublicConfig(),
            null,
            true,
        )
    } }
}
