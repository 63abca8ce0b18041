package com.belvetec.ang.auth

import com.belvetec.ang.AppConfig
import com.belvetec.ang.R
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Throws 401 when no tokens are stored or they cannot be refreshed, before any request is sent.
 */
internal suspend fun BackendAuthManager.createBrowserLaunch(nextPath: String): BrowserLaunchPayload {
    val tokens = readTokens() ?: throw MobileApiException(401, localized(R.string.err_no_session))
    val freshTokens = ensureFreshTokens(tokens) ?: throw MobileApiException(401, localized(R.string.err_session_expired))
    val request = Request.Builder()
        .url(AppConfig.MOBILE_API_BASE_URL + "/api/mobile/browser-link")
        .post(JSONObject().put("next", nextPath).toString().toRequestBody(JSON_MEDIA_TYPE))
        .header("Authorization", "Bearer ${freshTokens.accessToken}")
        .header("Content-Type", "application/json")
        .build()
    val response = executeRaw(publicClient, request)
    // A blank body fails regardless of the status code, because it is checked before success.
    if (response.body.isBlank()) {
        throw MobileApiException(response.code, localized(R.string.err_no_browser_response))
    }
    // The backend may answer with a ready HTML page instead of a JSON redirect
    val trimmed = response.body.trimStart()
    // Checked before JSON parsing and the status check, so an HTML page is returned even with a
    // non-2xx code.
    if (trimmed.startsWith("<!doctype html", ignoreCase = true) || trimmed.startsWith("<html", ignoreCase = true)) {
        return BrowserLaunchPayload(html = response.body)
    }
    // A body that is neither HTML nor JSON fails with the HTTP code attached.
    val json = runCatching { JSONObject(response.body) }.getOrElse {
        throw MobileApiException(response.code, localized(R.string.err_unexpected_response))
    }
    if (!response.isSuccessful) {
        // Tries the localized text for the error code, then the raw message, then the raw error,
        // then "HTTP <code>".
        val apiError = localizedApiErrorMessage(json.optNullableString("error"))
            ?: json.optNullableString("message")
            ?: json.optNullableString("error")
            ?: "HTTP ${response.code}"
        throw MobileApiException(response.code, apiError)
    }
    val redirectUrl = json.optString("redirect_url").takeIf { it.isNotBlank() }
        ?: throw MobileApiException(response.code, localized(R.string.err_no_redirect_url))
    return BrowserLaunchPayload(redirectUrl = redirectUrl)
}
