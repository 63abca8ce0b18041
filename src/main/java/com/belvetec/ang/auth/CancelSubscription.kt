package com.belvetec.ang.auth

import com.belvetec.ang.AppConfig
import com.belvetec.ang.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

suspend fun BackendAuthManager.cancelSubscription(subscriptionId: String): Unit =
    withContext(Dispatchers.IO) {
        val tokens = readTokens() ?: throw MobileApiException(401, localized(R.string.err_no_session))
        // A refresh that yields no tokens counts as an expired session and is reported as 401.
        val fresh = ensureFreshTokens(tokens) ?: throw MobileApiException(
            401,
            localized(R.string.err_session_expired),
        )
        val payload = JSONObject().put("subscription_id", subscriptionId)
        val response =
            execute(
                publicClient,
                Request.Builder()
                    .url("${AppConfig.MOBILE_API_BASE_URL}/api/mobile/subscriptions/cancel")
                    .post(payload.toString().toRequestBody(JSON_MEDIA_TYPE))
                    .header("Authorization", "Bearer ${fresh.accessToken}")
                    .header("Content-Type", "application/json")
                    .build(),
            )
        // A missing or non-boolean "ok" counts as failure, so a response that execute returns
        // without error still throws unless it carries ok=true.
        if (!response.json.optBoolean("ok", false)) {
            throw MobileApiException(
                response.code,
                localized(R.string.err_subscription_cancel_failed),
            )
        }
    }
