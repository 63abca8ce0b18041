/*
 * Closes the install referrer client whatever Throwable is passed, swallowing any exception from
 * closing.
 */
package com.belvetec.ang.auth

import com.android.installreferrer.api.InstallReferrerClient

internal class EndReferrerConnection(
    private val client: InstallReferrerClient
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        runCatching { client.endConnection() }
    }
}
