package com.belvetec.ang.util

import android.content.Context
import android.content.Intent

/** Messages to the VPN service: a broadcast within this app, which the service receives. */
object MessageUtil {
    const val ACTION_SERVICE = "com.belvetec.ang.action.SERVICE"
    const val EXTRA_KEY = "key"
    const val EXTRA_CONTENT = "content"

    fun sendMsg2Service(context: Context, what: Int, content: String) {
        context.sendBroadcast(
            Intent(ACTION_SERVICE)
                .setPackage(context.packageName)
                .putExtra(EXTRA_KEY, what)
                .putExtra(EXTRA_CONTENT, content)
        )
    }
}
