package com.belvetec.ang.auth

import com.belvetec.ang.AppConfig
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

private class LoginWithTelegramDirectLambda(
    private val authPayload: JSONObject,
) {
    suspend operator fun invoke(): MobileBootstrap = with(BackendAuthManager) { mutex.withLock {
        // A fallback config is written back so later reads find one.
        val publicConfig = readPublicConfig() ?: buildFallbackPublicConfig()
        writePublicConfig(publicConfig)
        // A blank URL counts as absent and the default endpoint is used.
        val endpointUrl = publicConfig.telegramDirectAuthUrl?.takeIf { it.isNotBlank() }
            ?: "${AppConfig.MOBILE_API_BASE_URL}/api/mobile/auth/telegram/direct"
        val response = postAuthUrl(
            endpointUrl,
            JSONObject(authPayload.toString()),
        )
        return@withLock finalizeAuthenticatedSession(
            response.tokens,
            publicConfig,
            null,
            true,
        )
    } }
}
