package com.belvetec.ang.auth

import com.belvetec.ang.AppConfig
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Uses only the tokens passed in; nothing is read from or cleared in local storage here.
 */
internal suspend fun BackendAuthManager.logoutAsync(
    accessToken: String?,
    pushToken: String?,
    refreshToken: String?
) {
    // Best-effort push token unregistration; failures are ignored.
    runCatching {
        val localAccessToken = accessToken?.takeIf { it.isNotBlank() } ?: return@runCatching
        val localPushToken = pushToken?.takeIf { it.isNotBlank() } ?: return@runCatching
        val payload = JSONObject()
            .put("push_token", localPushToken)
            .toString()
        val request = Request.Builder()
            .url(AppConfig.MOBILE_PUSH_UNREGISTER_URL)
            .post(payload.toRequestBody(JSON_MEDIA_TYPE))
            .header("Content-Type", "application/json")
            .header("Authorization", "Bearer $localAccessToken")
            .build()
        execute(publicClient, request)
    }
    // Server logout failures are discarded too, so this function never throws from either call.
    runCatching {
        logout(accessToken, refreshToken)
    }
}
