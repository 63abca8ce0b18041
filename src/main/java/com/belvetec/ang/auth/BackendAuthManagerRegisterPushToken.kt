package com.belvetec.ang.auth

import com.belvetec.ang.AppConfig
import com.belvetec.ang.R
import com.belvetec.ang.handler.MmkvManager
import kotlinx.coroutines.sync.withLock
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun BackendAuthManager.registerPushToken(
    pushToken: String,
    platform: String,
    appVersion: String?,
    deviceName: String?
) {
    val normalizedToken = pushToken.trim()
    // A blank token returns before taking the lock, so it needs no session and raises no error.
    if (normalizedToken.isBlank()) return
    mutex.withLock {
        val tokens = readTokens() ?: throw MobileApiException(401, localized(R.string.err_no_session))
        val freshTokens = ensureFreshTokens(tokens) ?: throw MobileApiException(401, localized(R.string.err_session_expired))

        val payload = JSONObject()
            .put("push_token", normalizedToken)
            .put("platform", platform)
        // Optional fields are left out when null or blank, never sent empty.
        if (!appVersion.isNullOrBlank()) {
            payload.put("app_version", appVersion)
        }
        if (!deviceName.isNullOrBlank()) {
            payload.put("device_name", deviceName)
        }

        execute(
            publicClient,
            Request.Builder()
                .url(AppConfig.MOBILE_PUSH_REGISTER_URL)
                .post(payload.toString().toRequestBody(JSON_MEDIA_TYPE))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer ${freshTokens.accessToken}")
                .build(),
        )

        // Stored only after execute returns; the user id falls back to -1 when there is no stored
        // bootstrap or user.
        MmkvManager.encodeSettings("pref_push_last_token", normalizedToken)
        MmkvManager.encodeSettings(
            "pref_push_last_registered_user_id",
            readBootstrap()?.user?.webUserId ?: -1L,
        )
    }
}
