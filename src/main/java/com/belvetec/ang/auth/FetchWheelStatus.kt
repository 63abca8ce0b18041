package com.belvetec.ang.auth

import com.belvetec.ang.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun BackendAuthManager.fetchWheelStatus(): WheelStatus = withContext(Dispatchers.IO) {
    withReadRetry {
        val tokens = readTokens() ?: throw MobileApiException(401, localized(R.string.err_no_session))
        // A null from ensureFreshTokens means the tokens could not be refreshed, so this reports
        // session expired.
        val fresh = ensureFreshTokens(tokens) ?: throw MobileApiException(401, localized(R.string.err_session_expired))
        val body = executeAuthed("/api/mobile/wheel/status", fresh.accessToken).json
        toWheelStatus(body)
    }
}
