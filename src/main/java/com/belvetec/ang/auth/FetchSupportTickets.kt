package com.belvetec.ang.auth

import com.belvetec.ang.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun fetchSupportTickets(): List<SupportTicket> = withContext(Dispatchers.IO) {
    val tokens = BackendAuthManager.readTokens()
        ?: throw MobileApiException(401, BackendAuthManager.localized(R.string.err_no_session))
    // Tickets need a valid session; missing or expired tokens throw 401 before any request.
    val freshTokens = BackendAuthManager.ensureFreshTokens(tokens)
        ?: throw MobileApiException(401, BackendAuthManager.localized(R.string.err_session_expired))

    val response = BackendAuthManager.executeAuthed("/api/mobile/support/tickets", freshTokens.accessToken)
    // The tickets array is read through optFlexibleArray before conversion.
    BackendAuthManager.toSupportTickets(BackendAuthManager.optFlexibleArray(response.json, "tickets"))
}
