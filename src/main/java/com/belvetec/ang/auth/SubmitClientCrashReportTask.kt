package com.belvetec.ang.auth

import com.belvetec.ang.AppConfig
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal class SubmitClientCrashReportTask(
    private val rawPayload: String
) {
    suspend fun submit(): Boolean {
        val normalizedPayload = rawPayload.trim()
        // A blank payload is rejected without a request.
        if (normalizedPayload.isBlank()) {
            return false
        }
        val requestBuilder = Request.Builder()
            .url(AppConfig.MOBILE_CLIENT_CRASH_URL)
            .post(normalizedPayload.toRequestBody(BackendAuthManager.JSON_MEDIA_TYPE))
            .header("Content-Type", "application/json")
            .header("X-VPNDone-Install-ID", BackendAuthManager.installInstanceId)
        // Reports are still sent without Authorization when no valid tokens exist.
        val accessToken = BackendAuthManager.readTokens()?.let { BackendAuthManager.ensureFreshTokens(it) }?.accessToken
        if (accessToken != null) {
            requestBuilder.header("Authorization", "Bearer $accessToken")
        }
        // Any failure, including network errors, yields false.
        return runCatching {
            BackendAuthManager.executeRaw(BackendAuthManager.publicClient, requestBuilder.build()).isSuccessful
        }.getOrDefault(false)
    }
}
