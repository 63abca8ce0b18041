package com.belvetec.ang.auth

import com.belvetec.ang.R
import com.belvetec.ang.handler.MmkvManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * A missing session and a failed token refresh both surface as a 401, with different messages.
 */
suspend fun fetchAppLoginCode(forceRefresh: Boolean = false): AppLoginCode = withContext(Dispatchers.IO) {
    val tokens = BackendAuthManager.readTokens()
        ?: throw MobileApiException(401, BackendAuthManager.localized(R.string.err_no_session))
    val freshTokens = BackendAuthManager.ensureFreshTokens(tokens)
        ?: throw MobileApiException(401, BackendAuthManager.localized(R.string.err_session_expired))

    // A POST asks the backend for a new code, a GET returns the current one
    val response = if (forceRefresh) {
        BackendAuthManager.executeAuthedPost("/api/mobile/auth/app-code", freshTokens.accessToken, JSONObject())
    } else {
        BackendAuthManager.executeAuthed("/api/mobile/auth/app-code", freshTokens.accessToken)
    }

    val appLoginCode = BackendAuthManager.toAppLoginCode(response.json)
        ?: throw MobileApiException(response.code, BackendAuthManager.localized(R.string.err_no_login_code))
    // The code is cached only after it parsed; a response without one throws before either setting
    // is written.
    MmkvManager.encodeSettings("pref_app_code_value", appLoginCode.code)
    // A code without an expiry is stored as 0.
    MmkvManager.encodeSettings("pref_app_code_expires_at", appLoginCode.expiresAtEpochMillis ?: 0L)
    appLoginCode
}
