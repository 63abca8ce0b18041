package com.belvetec.ang.auth

import android.net.Uri

import com.belvetec.ang.AppConfig
import com.belvetec.ang.handler.MmkvManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun BackendAuthManager.beginTelegramAuth(): String =
    withContext(Dispatchers.IO) {
        // The built-in fallback is stored, so later reads find a config.
        val config = readPublicConfig() ?: buildFallbackPublicConfig()
        writePublicConfig(config)
        val state = randomState()
        // The state is saved before the URL is returned so it can be compared with the state on
        // redirect.
        MmkvManager.encodeSettings("pref_auth_pending_telegram_state", state)
        Uri.parse(config.telegramAuthUrl ?: AppConfig.MOBILE_TELEGRAM_AUTH_URL)
            .buildUpon()
            .appendQueryParameter("redirect_uri", config.telegramRedirectUri ?: "vpndone://auth/telegram")
            .appendQueryParameter("state", state)
            .build()
            .toString()
    }
