package com.belvetec.ang.auth

import com.belvetec.ang.AppConfig
import com.belvetec.ang.handler.MmkvManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun BackendAuthManager.unregisterPushToken(pushToken: String) = withContext(Dispatchers.IO) {
    val token = pushToken.trim()
    if (token.isBlank()) return@withContext
    mutex.withLock {
        // Without stored tokens nothing is sent, and the saved push state is left as it is.
        val tokens = readTokens()?.let { ensureFreshTokens(it) } ?: return@withContext
        val body = JSONObject()
            .put("push_token", token)
            .toString()
        execute(
            publicClient,
            Request.Builder()
                .url(AppConfig.MOBILE_PUSH_UNREGISTER_URL)
                .post(body.toRequestBody(JSON_MEDIA_TYPE))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer ${tokens.accessToken}")
                .build()
        )
        // Reached only if execute returns without throwing; an exception leaves the saved token
        // and user id in place.
        MmkvManager.encodeSettings("pref_push_last_token", "")
        MmkvManager.encodeSettings("pref_push_last_registered_user_id", -1L)
    }
}
