package com.belvetec.ang.auth

import com.belvetec.ang.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs on the IO dispatcher. A missing or unrefreshable session fails as a 401 before any request
 * is sent.
 */
internal suspend fun BackendAuthManager.fetchWheelHistory(): List<WheelHistoryEntry> = withContext(Dispatchers.IO) {
    withReadRetry {
        val tokens = readTokens() ?: throw MobileApiException(401, localized(R.string.err_no_session))
        val fresh = ensureFreshTokens(tokens) ?: throw MobileApiException(401, localized(R.string.err_session_expired))
        val body = executeAuthed("/api/mobile/wheel/history", fresh.accessToken).json
        toWheelHistoryEntries(body.optFlexibleArray("items"))
    }
}
