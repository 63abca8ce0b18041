package com.belvetec.ang.auth

import com.belvetec.ang.AppConfig
import com.belvetec.ang.R
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun BackendAuthManager.createWebSession(nextPath: String): WebSessionBridge {
    val tokens = readTokens() ?: throw MobileApiException(401, localized(R.string.err_no_session))
    val freshTokens = ensureFreshTokens(tokens) ?: throw MobileApiException(401, localized(R.string.err_session_expired))

    val request = Request.Builder()
        .url(AppConfig.MOBILE_API_BASE_URL + "/api/mobile/web-session")
        .post(JSONObject().put("next", nextPath).toString().toRequestBody(JSON_MEDIA_TYPE))
        .header("Authorization", "Bearer ${freshTokens.accessToken}")
        .header("Content-Type", "application/json")
        .build()

    val response = execute(publicClient, request)
    // Missing session_id or redirect_url become empty strings, not errors. A missing cookie name
    // falls back to "vpndone_session".
    return WebSessionBridge(
        cookieName = response.json.optString("session_cookie_name", "vpndone_session"),
        sessionId = response.json.optString("session_id"),
        redirectUrl = response.json.optString("redirect_url")
    )
}
