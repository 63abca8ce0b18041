/*
 * Turns the install referrer client's setup callbacks into one coroutine result: referrer details
 * on success, and null on any error code, failed read or disconnect. Each path ends the connection
 * before resuming. The isActive guard skips resuming once the continuation has already been
 * resumed or cancelled, because a second resume would throw.
 */
package com.belvetec.ang.auth

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class InstallReferrerListener(
    private val continuation: CancellableContinuation<ReferrerDetails?>,
    private val client: InstallReferrerClient
) : InstallReferrerStateListener {
    override fun onInstallReferrerSetupFinished(responseCode: Int) {
        when (responseCode) {
            InstallReferrerClient.InstallReferrerResponse.OK -> {
                // If reading the details throws, runCatching gives null, so the caller gets no
                // details instead of an exception.
                val details = runCatching { client.installReferrer }.getOrNull()
                runCatching { client.endConnection() }
                if (continuation.isActive) continuation.resume(details)
            }

            // These named failure codes are handled exactly like the else branch: close the
            // connection, then resume with null.
            InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE,
            InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED,
            InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR -> {
                runCatching { client.endConnection() }
                if (continuation.isActive) continuation.resume(null)
            }

            else -> {
                runCatching { client.endConnection() }
                if (continuation.isActive) continuation.resume(null)
            }
        }
    }

    override fun onInstallReferrerServiceDisconnected() {
        runCatching { client.endConnection() }
        if (continuation.isActive) continuation.resume(null)
    }
}
