package com.belvetec.ang.auth

import android.net.Uri

import com.belvetec.ang.R
import com.belvetec.ang.handler.MmkvManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun BackendAuthManager.handleTelegramCallback(uriString: String): MobileBootstrap =
    withContext(Dispatchers.IO) {
        // The mutex keeps the state check, code exchange and session setup from interleaving with
        // other locked auth calls.
        mutex.withLock {
            val uri = Uri.parse(uriString)
            val code = uri.getQueryParameter("code")
                ?: throw MobileApiException(null, localized(R.string.err_tg_missing_code))
            val state = uri.getQueryParameter("state")
                ?: throw MobileApiException(null, localized(R.string.err_tg_missing_state))
            val expectedState = MmkvManager.decodeSettingsString("pref_auth_pending_telegram_state")
            // The callback state must match the stored pending state. A blank stored value rejects
            // every callback.
            if (expectedState.isNullOrBlank() || expectedState != state) {
                throw MobileApiException(null, localized(R.string.err_invalid_auth_state))
            }
            val publicConfig = readPublicConfig() ?: buildFallbackPublicConfig()
            val response = postAuth(
                "/api/mobile/auth/exchange-code",
                JSONObject()
                    .put("code", code)
                    .put("state", state)
                    .put("provider", "telegram")
                    .put("redirect_uri", publicConfig.telegramRedirectUri ?: "vpndone://auth/telegram")
            )
            // The pending state is cleared only after the exchange succeeds, so a thrown error
            // leaves it stored.
            MmkvManager.encodeSettings("pref_auth_pending_telegram_state", "")
            finalizeAuthenticatedSession(
                response.tokens,
                publicConfig,
                null,
                true
            )
        }
    }
