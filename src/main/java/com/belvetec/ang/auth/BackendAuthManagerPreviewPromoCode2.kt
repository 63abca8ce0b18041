package com.belvetec.ang.auth

import com.belvetec.ang.AppConfig
import com.belvetec.ang.R
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun BackendAuthManager.previewPromoCode(
    promoCode: String,
    planIds: List<Int>,
    action: String,
    keyId: Int?
): PromoPreviewResult {
    // Trimmed and upper-cased before the blank check, so whitespace-only input is rejected; "
    // save10 " is sent as "SAVE10".
    var normalizedPromo = promoCode.trim().uppercase()
    if (normalizedPromo.isBlank()) {
        throw MobileApiException(400, localized(R.string.err_enter_promo))
    }
    if (planIds.isEmpty()) {
        throw MobileApiException(400, localized(R.string.err_no_plans_for_promo))
    }

    // A missing session and a failed refresh both raise 401 before any request is built.
    val currentTokens = readTokens()
        ?: throw MobileApiException(401, localized(R.string.err_no_session))
    val freshTokens = ensureFreshTokens(currentTokens)
        ?: throw MobileApiException(401, localized(R.string.err_session_expired))

    val payload = JSONObject()
        .put("promo_code", normalizedPromo)
        .put("action", action)
        .put(
            "plan_ids",
            JSONArray().apply {
                planIds.forEach { put(it) }
            }
        )
    if (keyId != null) {
        payload.put("key_id", keyId)
    }

    val request = Request.Builder()
        .url("${AppConfig.MOBILE_API_BASE_URL}/api/mobile/promo/preview")
        .post(payload.toString().toRequestBody(JSON_MEDIA_TYPE))
        .header("Authorization", "Bearer ${freshTokens.accessToken}")
        .header("Content-Type", "application/json")
        .build()

    val response = execute(publicClient, request)
    // The server's spelling of the code wins when present; otherwise the local normalized one is
    // kept.
    normalizedPromo = optNullableString(response.json, "promo_code") ?: normalizedPromo
    val plans = response.json.optFlexibleArray("plans").toPromoPreviewPlans()
        .associateBy { it.planId }
    // An empty map means the code changed none of the requested plans, reported with the server's
    // status code.
    if (plans.isEmpty()) {
        throw MobileApiException(response.code, localized(R.string.err_promo_no_change))
    }

    return PromoPreviewResult(
        normalizedPromo,
        plans
    )
}
