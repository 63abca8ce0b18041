package com.belvetec.ang.auth

import com.belvetec.ang.AppConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns the HTTP status code: 204 when there is nothing to send, or 0 when the request throws.
 */
internal suspend fun BackendAuthManager.submitClientEvents(events: JSONArray): Int = withContext(Dispatchers.IO) {
    // Nothing to send: report "no content" without touching the network
    if (events.length() == 0) return@withContext 204
    // A failed token read or refresh is swallowed, so events still go out without an Authorization
    // header.
    val accessToken = runCatching {
        val tokens = readTokens()?.let { ensureFreshTokens(it) }
        tokens?.accessToken
    }.getOrNull()
    val body = JSONObject()
        .put("ok", true)
        .put("events", events)
        .toString()
    val requestBuilder = Request.Builder()
        .url(AppConfig.MOBILE_API_BASE_URL + "/api/mobile/client-event")
        .post(body.toRequestBody(JSON_MEDIA_TYPE))
        .header("Content-Type", "application/json")
        .header("X-VPNDone-Install-ID", installInstanceId)
    if (accessToken != null) {
        requestBuilder.header("Authorization", "Bearer $accessToken")
    }
    runCatching {
        executeRaw(publicClient, requestBuilder.build()).code
    }.getOrDefault(0)
}
