package com.belvetec.ang.auth

import com.belvetec.ang.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * ticketId goes into the URL path as is.
 */
suspend fun fetchSupportThread(ticketId: Int): SupportThread = withContext(Dispatchers.IO) {
    val tokens = BackendAuthManager.readTokens()
        ?: throw MobileApiException(401, BackendAuthManager.localized(R.string.err_no_session))
    // A missing session and an unrefreshable one both fail with 401.
    val freshTokens = BackendAuthManager.ensureFreshTokens(tokens)
        ?: throw MobileApiException(401, BackendAuthManager.localized(R.string.err_session_expired))

    val response = BackendAuthManager.executeAuthed("/api/mobile/support/tickets/$ticketId", freshTokens.accessToken)
    // An unparsable body throws with the response's HTTP status code.
    BackendAuthManager.toSupportThread(response.json)
        ?: throw MobileApiException(response.code, BackendAuthManager.localized(R.string.err_no_ticket_data))
}
