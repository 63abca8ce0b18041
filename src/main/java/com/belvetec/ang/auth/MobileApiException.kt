/*
 * IOException subclass carrying a nullable numeric code plus a message normalized by
 * normalizeThrowableMessage.
 */
package com.belvetec.ang.auth

import java.io.IOException

class MobileApiException(
    val code: Int?,
    rawMessage: String
) : IOException(normalizeThrowableMessage(rawMessage)) {
    /**
     * Computes the normalized text again so message has the non-null String type.
     */
    override val message: String = normalizeThrowableMessage(rawMessage)
}
