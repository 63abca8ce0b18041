package com.belvetec.ang.receiver

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// A plain Application: AngApplication's crash guard breaks Robolectric's teardown and its WorkManager starts once per JVM.
@Config(application = android.app.Application::class)
class PackageChangeReceiverTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun anInstalledAppOnTheBackendsBypassListJoinsTheBypassedApps() {
        MMKV.initialize(app)
        SettingsManager.initApp(app)
        MmkvManager.encodeSettings(SettingsManager.PREF_LANGUAGE, "ru")
        PackageChangeReceiver.register(app)

        // The stub backend's list names com.android.vending.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.android.vending" })
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.android.vending")))
        shadowOf(Looper.getMainLooper()).idle()

        val deadline = System.currentTimeMillis() + 10_000
        while (MmkvManager.decodeSettingsStringSet("pref_per_app_proxy_set").isNullOrEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
        }
        assertEquals(setOf("com.android.vending"), MmkvManager.decodeSettingsStringSet("pref_per_app_proxy_set"))
        assertTrue(MmkvManager.decodeSettingsBool("pref_bypass_apps", false))
    }
}
