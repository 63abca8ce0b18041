package com.belvetec.ang.auth

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Always reports that no install referrer was captured.
 */
suspend fun BackendAuthManager.capturePlayInstallReferrer(context: Context): Boolean =
    withContext(Dispatchers.IO) { false }
