package com.belvetec.ang.auth

import com.belvetec.ang.AppConfig
import com.belvetec.ang.R
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun BackendAuthManager.createPayment(
    action: String,
    method: String,
    planId: Int?,
    keyId: Int?,
    amountRub: Double?,
    promoCode: String?
): MobilePaymentLink {
    val tokens = readTokens() ?: throw MobileApiException(401, localized(R.string.err_no_session))
    val freshTokens = ensureFreshTokens(tokens) ?: throw MobileApiException(401, localized(R.string.err_session_expired))

    // Absent optional values are left out of the body, not sent as null.
    val requestBody = JSONObject()
        .put("action", action)
        .put("method", method)
        .apply {
            if (planId != null) put("plan_id", planId)
            if (keyId != null) put("key_id", keyId)
            if (amountRub != null) put("amount", amountRub)
            // A blank promo code is treated like no promo code.
            promoCode?.takeIf { it.isNotBlank() }?.let { put("promo_code", it) }
        }

    val request = Request.Builder()
        .url(AppConfig.MOBILE_API_BASE_URL + "/api/mobile/payments/create")
        .post(requestBody.toString().toRequestBody(JSON_MEDIA_TYPE))
        .header("Authorization", "Bearer ${freshTokens.accessToken}")
        .header("Content-Type", "application/json")
        .build()

    val response = execute(publicClient, request)
    // A missing or blank payment_url throws. A blank payment_id becomes null instead.
    val paymentUrl = response.json.optString("payment_url")
        .takeIf { it.isNotBlank() }
        ?: throw MobileApiException(response.code, localized(R.string.err_no_payment_url))

    return MobilePaymentLink(
        paymentUrl = paymentUrl,
        paymentId = response.json.optString("payment_id").takeIf { it.isNotBlank() }
    )
}
