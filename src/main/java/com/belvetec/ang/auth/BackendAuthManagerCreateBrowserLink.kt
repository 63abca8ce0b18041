package com.belvetec.ang.auth

import com.belvetec.ang.R

internal suspend fun BackendAuthManager.createBrowserLink(nextPath: String): String {
    // A launch that returned only HTML has no redirect URL, so it throws here.
    return createBrowserLaunch(nextPath).redirectUrl?.takeIf { it.isNotBlank() }
        ?: throw MobileApiException(null, localized(R.string.err_no_redirect_url))
}
