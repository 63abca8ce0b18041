package com.belvetec.ang.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.belvetec.ang.handler.AutoBypassManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class PackageChangeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null context leaves nothing to sync with, so the broadcast is ignored.
        val appContext = context?.applicationContext ?: return
        when (intent?.action) {
            Intent.ACTION_PACKAGE_ADDED,
            Intent.ACTION_PACKAGE_REMOVED,
            Intent.ACTION_PACKAGE_REPLACED -> {
                // onReceive runs on the main thread, so the app sync is moved to the IO scope.
                receiverScope.launch {
                    AutoBypassManager.syncInstalledApps(appContext)
                }
            }
        }
    }

    companion object {
        /**
         * SupervisorJob keeps one failed sync from cancelling later ones.
         */
        private val receiverScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
