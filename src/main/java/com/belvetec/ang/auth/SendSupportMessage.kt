package com.belvetec.ang.auth

import com.belvetec.ang.R
import org.json.JSONObject

internal suspend fun sendSupportMessage(
    imageBytes: ByteArray?,
    imageMimeType: String?,
    ticketId: Int,
    message: String,
    imageFileName: String?
): SupportThread {
    val tokens = BackendAuthManager.readTokens()
        ?: throw MobileApiException(401, BackendAuthManager.localized(R.string.err_no_session))
    val freshTokens = BackendAuthManager.ensureFreshTokens(tokens)
        ?: throw MobileApiException(401, BackendAuthManager.localized(R.string.err_session_expired))
    // Multipart is used only when both the bytes and a non-blank MIME type are present. Otherwise
    // the image is dropped and only the text is posted.
    val response = if (imageBytes != null && !imageMimeType.isNullOrBlank()) {
        BackendAuthManager.executeAuthedMultipart(
            "/api/mobile/support/tickets/${ticketId}/messages",
            freshTokens.accessToken,
            mapOf("message" to message),
            "image",
            imageFileName ?: "support_image.jpg",
            imageBytes,
            imageMimeType
        )
    } else {
        BackendAuthManager.executeAuthedPost(
            "/api/mobile/support/tickets/${ticketId}/messages",
            freshTokens.accessToken,
            JSONObject()
                .put("message", message)
        )
    }
    // If the reply does not map to a thread, the thread is fetched again, which costs a second
    // request.
    return BackendAuthManager.toSupportThread(response.json) ?: BackendAuthManager.fetchSupportThread(ticketId)
}
