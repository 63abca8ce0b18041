/*
 * Sends package broadcasts for com.android.vending and waits for the per-app bypass set in
 * settings to match what the stub backend's bypass list should give. The language setting decides
 * the market. With "ru", a listed installed app is bypassed; with "en-US", the managed entries are
 * removed. Changing the language alone does nothing until the next package broadcast triggers a
 * resync.
 */
package com.belvetec.ang.receiver

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import com.belvetec.ang.AppTest
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.waitUntil
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class PackageChangeReceiverTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun broadcastAndAwait(action: String, bypassed: Set<String>) {
        app.sendBroadcast(Intent(action, Uri.parse("package:com.android.vending")))
        shadowOf(Looper.getMainLooper()).idle()
        // The stored set is polled for up to 10 s, since the resync may finish after the main
        // looper is idle.
        waitUntil(10_000) { MmkvManager.decodeSettingsStringSet("pref_per_app_proxy_set").orEmpty() == bypassed }
    }

    @Test
    fun installingOrRemovingAnAppOnTheBackendsBypassListResyncsTheBypassedAppsInTheRussianMarketOnly() {
        MmkvManager.encodeSettings(SettingsManager.PREF_LANGUAGE, "ru")

        // The stub backend's list names com.android.vending.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.android.vending" })
        broadcastAndAwait(Intent.ACTION_PACKAGE_ADDED, setOf("com.android.vending"))
        // Bypassing an app also turns the bypass-apps switch on.
        assertTrue(MmkvManager.decodeSettingsBool("pref_bypass_apps", false))

        // Outside the Russian market the managed entries go, and come back with it.
        MmkvManager.encodeSettings(SettingsManager.PREF_LANGUAGE, "en-US")
        broadcastAndAwait(Intent.ACTION_PACKAGE_REPLACED, emptySet())
        MmkvManager.encodeSettings(SettingsManager.PREF_LANGUAGE, "ru")
        broadcastAndAwait(Intent.ACTION_PACKAGE_REPLACED, setOf("com.android.vending"))

        shadowOf(app.packageManager).deletePackage("com.android.vending")
        // Once the package is deleted, the listed app is no longer installed, so the set is
        // emptied.
        broadcastAndAwait(Intent.ACTION_PACKAGE_REMOVED, emptySet())
    }
}
