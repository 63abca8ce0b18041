package com.belvetec.ang.auth

import com.belvetec.ang.R
import org.json.JSONObject

internal suspend fun BackendAuthManager.spinWheel(): WheelPrize {
    val previousTokens = readTokens()
        ?: throw MobileApiException(401, localized(R.string.err_no_session))
    val tokens = ensureFreshTokens(previousTokens)
        ?: throw MobileApiException(401, localized(R.string.err_session_expired))

    val spinResponse = executeAuthedPost(
        path = "/api/mobile/wheel/spin",
        accessToken = tokens.accessToken,
        body = JSONObject(),
    )

    if (spinResponse.code == 409) {
        throw MobileApiException(409, localized(R.string.brand_wheel_cooldown_error))
    }

    return toWheelPrize(spinResponse.json)
        ?: throw MobileApiException(
            spinResponse.code,
            localized(R.string.brand_wheel_error_generic),
        )
}
