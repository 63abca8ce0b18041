package com.belvetec.ang.ui

import com.belvetec.ang.R
import com.belvetec.ang.auth.BackendAuthManager

internal suspend fun LoginActivity.beginTelegramLogin() {
    // Unlike the web request below, a failure here is not caught in this function.
    val config = resolveImmediatePublicConfig()
    // Direct bot auth is used when enabled and a bot username is configured; otherwise fall back to the web flow.
    if (config.telegramDirectAuthEnabled && !config.telegramBotUsername.isNullOrBlank()) {
        telegramDirectAuthLauncher.launch(
            TelegramDirectAuthActivity.newIntent(
                this,
                config.telegramBotUsername
            )
        )
        return
    }

    // Only the web flow reaches here, and the backend supplies its URL.
    runCatching {
        BackendAuthManager.beginTelegramAuth()
    }.onSuccess { authUrl ->
        telegramAuthLauncher.launch(
            InternalWebActivity.newTelegramAuthIntent(
                this,
                getString(R.string.brand_telegram_button),
                authUrl,
                "vpndone://auth/telegram"
            )
        )
    }.onFailure { error ->
        showAuthState(false)
        trackAuthFailure(error)
        toastResolvedError(error)
    }
}
