/*
 * Immutable value holding a base URL, per-method sign-in flags, and optional Telegram, Google and
 * event-stream settings.
 */
package com.belvetec.ang.auth

/**
 * Google, direct Telegram and event-stream fields have defaults, so callers may omit them; all
 * other fields must be given.
 */
data class MobilePublicConfig(
    val baseUrl: String,
    val passwordEnabled: Boolean,
    val telegramEnabled: Boolean,
    val googleEnabled: Boolean = false,
    val googleClientId: String? = null,
    val googleClientIds: List<String> = emptyList(),
    val telegramDirectAuthEnabled: Boolean = false,
    val telegramDirectAuthUrl: String? = null,
    val telegramAuthUrl: String?,
    val telegramBotUsername: String?,
    val telegramRedirectUri: String?,
    val eventStreamEnabled: Boolean = false,
    val eventStreamUrl: String? = null,
)
