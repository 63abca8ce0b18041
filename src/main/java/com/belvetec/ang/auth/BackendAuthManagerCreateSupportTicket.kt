package com.belvetec.ang.auth

import com.belvetec.ang.R
import org.json.JSONObject

internal suspend fun BackendAuthManager.createSupportTicket(
    imageBytes: ByteArray?,
    imageMimeType: String?,
    subject: String,
    message: String,
    imageFileName: String?
): SupportThread {
    val tokens = readTokens() ?: throw MobileApiException(401, localized(R.string.err_no_session))
    val freshTokens = ensureFreshTokens(tokens) ?: throw MobileApiException(401, localized(R.string.err_session_expired))
    // Multipart is used only when there are both bytes and a non-blank MIME type. Otherwise any
    // image is dropped and plain JSON is posted.
    val response = if (imageBytes != null && !imageMimeType.isNullOrBlank()) {
        executeAuthedMultipart(
            path = "/api/mobile/support/tickets",
            accessToken = freshTokens.accessToken,
            fields = mapOf(
                "subject" to subject,
                "message" to message
            ),
            fileField = "image",
            fileName = imageFileName ?: "support_image.jpg",
            fileBytes = imageBytes,
            fileMimeType = imageMimeType
        )
    } else {
        executeAuthedPost(
            path = "/api/mobile/support/tickets",
            accessToken = freshTokens.accessToken,
            body = JSONObject()
                .put("subject", subject)
                .put("message", message)
        )
    }

    // Returns at once when the response already holds a full thread.
    response.json.toSupportThread()?.let { return it }

    // Fall back to loading the thread by the id of the created ticket
    val ticketId = optFlexibleObject(response.json, "ticket")?.optInt("ticket_id", 0)
        ?: response.json.optInt("ticket_id", 0)
    // A missing ticket_id reads as 0. If a "ticket" object exists, its id wins even when 0, and
    // the top-level field is then ignored.
    if (ticketId <= 0) {
        throw MobileApiException(response.code, localized(R.string.err_no_created_ticket))
    }
    return fetchSupportThread(ticketId)
}
