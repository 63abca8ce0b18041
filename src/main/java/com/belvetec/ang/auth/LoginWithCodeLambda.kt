package com.belvetec.ang.auth

import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

private class LoginWithCodeLambda(
    private val code: String,
) {
    /**
     * Holds the shared mutex, so it cannot interleave with session initialization or invalidation.
     */
    suspend operator fun invoke(): MobileBootstrap = with(BackendAuthManager) { mutex.withLock {
        val response = postAuth(
            "/api/mobile/auth/code-login",
            JSONObject().put("code", code),
        )
        return@withLock finalizeAuthenticatedSession(
            response.tokens,
            readPublicConfig(),
            null,
            true,
        )
    } }
}
