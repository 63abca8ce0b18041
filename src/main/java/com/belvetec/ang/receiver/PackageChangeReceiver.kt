/*
 * Keeps AutoBypassManager's view of installed apps current when apps are installed, removed or
 * updated. register sets up one receiver on the application context for the three package actions.
 * Each matching broadcast launches syncInstalledApps on a shared IO scope, so onReceive returns
 * without waiting for the sync.
 */
package com.belvetec.ang.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat

import com.belvetec.ang.handler.AutoBypassManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class PackageChangeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // The application context is kept because the coroutine outlives this call; a null context
        // ends it.
        val appContext = context?.applicationContext ?: return
        when (intent?.action) {
            Intent.ACTION_PACKAGE_ADDED,
            Intent.ACTION_PACKAGE_REMOVED,
            Intent.ACTION_PACKAGE_REPLACED -> {
                receiverScope.launch {
                    AutoBypassManager.syncInstalledApps(appContext)
                }
            }
        }
    }

    companion object {
        /** Package broadcasts reach only receivers registered at run time; this one lives as long as the app. */
        fun register(context: Context) {
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_PACKAGE_ADDED)
                addAction(Intent.ACTION_PACKAGE_REMOVED)
                addAction(Intent.ACTION_PACKAGE_REPLACED)
                // Package broadcasts carry a package: data URI, and a filter without this scheme
                // would match none of them.
                addDataScheme("package")
            }
            ContextCompat.registerReceiver(
                context.applicationContext, PackageChangeReceiver(), filter, ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }

        /**
         * SupervisorJob stops one failed sync from cancelling the scope; syncs are never awaited,
         * so rapid broadcasts can overlap.
         */
        private val receiverScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
