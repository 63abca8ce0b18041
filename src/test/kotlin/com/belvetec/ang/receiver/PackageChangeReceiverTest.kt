package com.belvetec.ang.receiver

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import com.belvetec.ang.AppTest
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class PackageChangeReceiverTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun broadcastAndAwait(action: String, bypassed: Set<String>) {
        app.sendBroadcast(Intent(action, Uri.parse("package:com.android.vending")))
        shadowOf(Looper.getMainLooper()).idle()
        val deadline = System.currentTimeMillis() + 10_000
        while (MmkvManager.decodeSettingsStringSet("pref_per_app_proxy_set").orEmpty() != bypassed && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
        }
        assertEquals(bypassed, MmkvManager.decodeSettingsStringSet("pref_per_app_proxy_set").orEmpty())
    }

    @Test
    fun installingOrRemovingAnAppOnTheBackendsBypassListResyncsTheBypassedApps() {
        MmkvManager.encodeSettings(SettingsManager.PREF_LANGUAGE, "ru")

        // The stub backend's list names com.android.vending.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.android.vending" })
        broadcastAndAwait(Intent.ACTION_PACKAGE_ADDED, setOf("com.android.vending"))
        assertTrue(MmkvManager.decodeSettingsBool("pref_bypass_apps", false))

        shadowOf(app.packageManager).deletePackage("com.android.vending")
        broadcastAndAwait(Intent.ACTION_PACKAGE_REMOVED, emptySet())
    }
}
