package com.belvetec.ang.auth

import com.belvetec.ang.AppConfig
import com.belvetec.ang.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

import org.json.JSONObject

internal suspend fun BackendAuthManager.getPushConfig(): MobilePushConfig = withContext(Dispatchers.IO) {
    val tokens = readTokens() ?: throw MobileApiException(401, localized(R.string.err_no_session))
    val fresh = ensureFreshTokens(tokens) ?: throw MobileApiException(401, localized(R.string.err_session_expired))
    // Uses publicClient with its own bearer header instead of executeAuthed, and no read retry
    // wraps this call.
    val data = execute(
        publicClient,
        Request.Builder()
            .url(AppConfig.MOBILE_PUSH_CONFIG_URL)
            .get()
            .header("Authorization", "Bearer ${fresh.accessToken}")
            .build()
    ).json.optJSONObject("push") ?: JSONObject()
    // A response without a push object yields enabled false.
    MobilePushConfig(
        data.optBoolean("enabled", false),
        data.optNullableString("project_id")
    )
}
