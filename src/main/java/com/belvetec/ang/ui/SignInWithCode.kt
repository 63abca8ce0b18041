/*
 * Signs in with the given code through the backend; success completes login, while any thrown
 * error resets the auth UI, is tracked and toasted.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.auth.BackendAuthManager

internal suspend fun LoginActivity.signInWithCode(code: String) {
    runCatching {
        BackendAuthManager.loginWithCode(code)
    }.onSuccess { result ->
        completeLogin(result)
    }.onFailure { error ->
        showAuthState(false)
        trackAuthFailure(error)
        toastResolvedError(error)
    }
}
