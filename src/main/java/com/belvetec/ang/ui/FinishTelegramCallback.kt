/*
 * Finishes Telegram login from a callback URI, handing its string form to the backend and
 * completing login on success.
 */
package com.belvetec.ang.ui

import android.net.Uri

import com.belvetec.ang.auth.BackendAuthManager

internal suspend fun LoginActivity.finishTelegramCallback(uri: Uri) {
    runCatching {
        BackendAuthManager.handleTelegramCallback(uri.toString())
    }.onSuccess { result ->
        completeLogin(result)
    }.onFailure { error ->
        showAuthState(false)
        trackAuthFailure(error)
        toastResolvedError(error)
    }
}
