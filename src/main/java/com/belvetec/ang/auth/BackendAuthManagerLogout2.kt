package com.belvetec.ang.auth

import com.belvetec.ang.AppConfig
import com.belvetec.ang.handler.MmkvManager
import kotlinx.coroutines.sync.withLock
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun BackendAuthManager.logout(): Result<Unit> {
    var accessToken: String?
    var refreshToken: String?
    var tokens: AuthTokens? = null
    // Tokens and the push token are read and local auth state is cleared in one locked step, so
    // the server calls below run on captured values after local sign-out.
    val localSnapshotResult = mutex.withLock {
        tokens = readTokens()
        accessToken = tokens?.accessToken
        val pushToken = MmkvManager.decodeSettingsString("pref_push_last_token")
        refreshToken = tokens?.refreshToken
        clearAuthState()
        clearImportedVpnState()
        pushToken
    }

    // Best-effort push token unregistration; failures are ignored.
    runCatching {
        // Unregistration is skipped unless both the access token and the push token are non-blank.
        val localAccessToken = accessToken?.takeIf { it.isNotBlank() } ?: return@runCatching
        val pushToken = localSnapshotResult?.takeIf { it.isNotBlank() } ?: return@runCatching
        val payload = JSONObject()
            .put("push_token", pushToken)
            .toString()
        val request = Request.Builder()
            .url(AppConfig.MOBILE_PUSH_UNREGISTER_URL)
            .post(payload.toRequestBody(JSON_MEDIA_TYPE))
            .header("Content-Type", "application/json")
            .header("Authorization", "Bearer $localAccessToken")
            .build()
        execute(publicClient, request)
    }

    // A server logout failure comes back as a failed Result; local state is already cleared either
    // way.
    return runCatching {
        logout(accessToken, refreshToken)
    }
}
