/*
 * Runs Google sign-in with the current public config; since config lookup sits inside runCatching,
 * its failures are handled like sign-in errors, with a Google-specific string passed to the toast.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.R

internal suspend fun LoginActivity.signInWithGoogle() {
    runCatching {
        val config = resolveImmediatePublicConfig()
        requestAndLoginWithGoogle(config)
    }.onSuccess { result ->
        completeLogin(result)
    }.onFailure { error ->
        showAuthState(false)
        trackAuthFailure(error)
        toastResolvedError(error, R.string.brand_google_sign_in_failed)
    }
}
