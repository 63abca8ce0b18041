/*
 * Parses a Telegram payload as JSON and logs in with it. A parse or login failure resets the auth
 * state, then tracks and toasts the error.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.auth.BackendAuthManager
import org.json.JSONObject

internal suspend fun LoginActivity.authenticateWithTelegramPayload(payloadJson: String) {
    val result = runCatching {
        BackendAuthManager.loginWithTelegramDirect(JSONObject(payloadJson))
    }

    if (result.isSuccess) {
        completeLogin(result.getOrThrow())
        return
    }

    val error = result.exceptionOrNull() ?: return
    showAuthState(false)
    trackAuthFailure(error)
    toastResolvedError(error)
}
