package com.belvetec.ang

import android.app.ActivityManager
import android.app.Application
import android.app.Instrumentation
import android.content.Context
import android.os.Build
import android.os.Process
import android.util.Log
import android.view.Gravity
import androidx.multidex.MultiDexApplication
import androidx.work.Configuration
import androidx.work.WorkManager
import com.tencent.mmkv.MMKV
import com.belvetec.ang.auth.BackendAuthManager
import com.belvetec.ang.handler.AutoBypassManager
import com.belvetec.ang.handler.BackendConfigManager
import com.belvetec.ang.handler.ClientCrashReportManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.OnboardingAnalyticsManager
import com.belvetec.ang.handler.PushNotificationManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.handler.SubscriptionUpdater
import com.belvetec.ang.receiver.PackageChangeReceiver
import es.dmoral.toasty.Toasty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class AngApplication : MultiDexApplication() {
    companion object {
        lateinit var application: AngApplication
    }

    /**
     * SupervisorJob keeps one failing launch from cancelling the scope or the other start-up jobs.
     */
    private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val workManagerConfiguration: Configuration = Configuration.Builder()
        .setDefaultProcessName("com.belvetec.ang")
        .build()

    /**
     * Attaches the base context to the application.
     * @param base The base context.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Set here rather than in onCreate so `application` is already usable by content
        // providers, which are created between these two callbacks.
        application = this
    }

    /**
     * Initializes the application.
     */
    override fun onCreate() {
        super.onCreate()
        // Runs first so the Instrumentation wrapper is in place before any of the later
        // initialisers run.
        installAdSdkCrashGuard()
        // MMKV must be initialised before any store is opened, so it comes before the managers
        // below.
        MMKV.initialize(this)
        WorkManager.initialize(this, workManagerConfiguration)
        // Install the crash reporter before the remaining initialisation.
        ClientCrashReportManager.install(this)

        // Initialize preferences manager
        SettingsManager.initApp(this)
        // Apply the configured night mode.
        SettingsManager.setNightMode()

        // Only the main process runs this start-up work
        if (isMainProcess()) {
            BackendConfigManager.refreshAsync()
            applicationScope.launch {
                purgePhantomServerGuids()
            }
            OnboardingAnalyticsManager.track(this, "app_open", "application")
            OnboardingAnalyticsManager.flushAsync(this)
            applicationScope.launch {
                AutoBypassManager.syncInstalledApps(this@AngApplication)
            }
            applicationScope.launch {
                // Send any crash report that is still pending.
                ClientCrashReportManager.flushPendingReport(this@AngApplication)
            }

            SubscriptionUpdater.configure(this)
            PackageChangeReceiver.register(this)
            PushNotificationManager.synchronize(this)

            // Capture the Play install referrer, then resolve install attribution.
            // Each step's failure is caught so neither can stop the other.
            applicationScope.launch {
                // A thrown failure counts as false, so attribution is still resolved.
                val referrerFired = runCatching { BackendAuthManager.capturePlayInstallReferrer(this@AngApplication) }.getOrDefault(false)
                runCatching { BackendAuthManager.resolveInstallAttribution(referrerFired) }
            }
        }

        // Show Toasty messages at the bottom
        Toasty.Config.getInstance().setGravity(Gravity.BOTTOM, 0, 80).apply()
    }

    /**
     * Removes server GUIDs from the stored server list that have no
     * matching server config, and records how many were removed.
     */
    private fun purgePhantomServerGuids() {
        val guids = MmkvManager.decodeAllServerList()
        if (guids.isEmpty()) return

        val orphans = ArrayList<String>()
        for (guid in guids) {
            if (MmkvManager.decodeServerConfig(guid) == null) orphans.add(guid)
        }
        // Returns without removing, logging or recording anything when no orphan is found.
        if (orphans.isEmpty()) return

        // Removal waits until the scan is over, so no server is removed while the list is still
        // being checked.
        for (guid in orphans) {
            MmkvManager.removeServer(guid)
        }
        Log.i("AngApplication", "Purged ${orphans.size} phantom server GUIDs")
        ClientCrashReportManager.recordAction(
            "phantom_guid_purge",
            "count" to orphans.size.toLong()
        )
    }

    /**
     * Replaces ActivityThread's Instrumentation with an [AdSafeInstrumentation]
     * wrapping the original one. A failure is only logged.
     */
    private fun installAdSdkCrashGuard() {
        runCatching {
            val activityThreadClass = Class.forName("android.app.ActivityThread")
            val activityThread = activityThreadClass
                .getMethod("currentActivityThread")
                .invoke(null)
            val instrumentationField = activityThreadClass
                .getDeclaredField("mInstrumentation")
                .apply { isAccessible = true }
            // A failed cast, or a missing class, method or field, is caught below and leaves the
            // original Instrumentation in place.
            val rawInstrumentation = instrumentationField.get(activityThread) as Instrumentation
            val guard = AdSafeInstrumentation(rawInstrumentation)
            instrumentationField.set(activityThread, guard)
        }.onFailure { t ->
            Log.e("AdCrashGuard", "Failed to install guard: ${t.message}")
        }
    }

    private fun isMainProcess(): Boolean {
        // Application.getProcessName needs API 28. Older versions look up this pid instead, and an
        // unknown name gives null, which counts as not the main process.
        val currentProcessName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()
        } else {
            val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            activityManager?.runningAppProcesses?.firstOrNull { it.pid == Process.myPid() }?.processName
        }
        // Only the process named exactly after the package matches. A process named like
        // "<package>:bg" does not.
        return currentProcessName == packageName
    }
}
