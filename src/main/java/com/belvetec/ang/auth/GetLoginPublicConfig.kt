package com.belvetec.ang.auth

import com.belvetec.ang.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun BackendAuthManager.getLoginPublicConfig(preferCache: Boolean): MobilePublicConfig =
    withContext(Dispatchers.IO) {
        val cached = readPublicConfig()
        if (preferCache && cached != null) {
            return@withContext cached
        }

        // Without preferCache, a cached config under 600_000 ms (ten minutes) old is reused
        // without a network fetch.
        if (cached != null && isPublicConfigFresh(600_000L)) {
            return@withContext cached
        }

        // A failed fetch falls back to the cached config, if any.
        val fresh = runCatching { getPublicConfig() }.getOrNull() ?: cached
        ?: throw MobileApiException(null, localized(R.string.err_no_auth_settings))
        // Also rewrites the cache when the fetch failed and the cached value was kept.
        writePublicConfig(fresh)
        fresh
    }
