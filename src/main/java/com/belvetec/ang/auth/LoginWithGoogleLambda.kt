package com.belvetec.ang.auth

import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

private class LoginWithGoogleLambda(
    private val idToken: String,
) {
    suspend operator fun invoke(): MobileBootstrap = with(BackendAuthManager) { mutex.withLock {
        val response = postAuth(
            "/api/mobile/auth/google",
            JSONObject().put("id_token", idToken),
        )
        return@withLock finalizeAuthenticatedSession(
            response.tokens,
            readPublicConfig(),
            null,
            true,
        )
    } }
}
