package com.belvetec.ang.auth

import com.belvetec.ang.R
import org.json.JSONObject

internal suspend fun setWheelReminderEnabled(enabled: Boolean) {
    val tokens = BackendAuthManager.readTokens()
        ?: throw MobileApiException(401, BackendAuthManager.localized(R.string.err_no_session))
    val fresh = BackendAuthManager.ensureFreshTokens(tokens)
        ?: throw MobileApiException(401, BackendAuthManager.localized(R.string.err_session_expired))
    val response = BackendAuthManager.executeAuthedPost(
        "/api/mobile/wheel/remind",
        fresh.accessToken,
        JSONObject().put("enabled", enabled)
    )
    // A reply without "ok" set to true is treated as an error even if the HTTP code is a success.
    // That code goes into the exception.
    if (!response.json.optBoolean("ok", false)) {
        throw MobileApiException(response.code, BackendAuthManager.localized(R.string.brand_wheel_error_generic))
    }
}
