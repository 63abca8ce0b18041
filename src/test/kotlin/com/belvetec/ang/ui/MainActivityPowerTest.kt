/*
 * Drives the main screen's power button through one full connect and disconnect, with
 * ShadowVpnBuilder recording the packages the VPN excludes. The test signs in and activates a
 * trial so a server is selected, stores a per-app bypass list, and makes the system demand VPN
 * consent. It answers the consent request, starts the requested V2RayVpnService by hand, and
 * checks the service, notification, screen and excluded packages before a second press stops it.
 */
package com.belvetec.ang.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import com.belvetec.ang.AppTest
import com.belvetec.ang.R
import com.belvetec.ang.auth.BackendAuthManager
import com.belvetec.ang.auth.newTelegramId
import com.belvetec.ang.auth.signInWithTelegram
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.V2RayServiceManager
import com.belvetec.ang.service.ShadowVpnBuilder
import com.belvetec.ang.service.V2RayVpnService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

@Config(shadows = [ShadowVpnBuilder::class])
class MainActivityPowerTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun thePowerButtonConnectsAfterTheVpnPermissionAndASecondPressDisconnects() {
        // The disallowed collection lives outside the test instance, so it is cleared first;
        // leftovers from another test would break the exact set compared later.
        ShadowVpnBuilder.disallowed.clear()
        signInWithTelegram(newTelegramId())
        runBlocking { BackendAuthManager.activateTrial() }
        // The trial leaves a selected server, and its remarks are what the foreground notification
        // must show.
        val selected = MmkvManager.decodeServerConfig(MmkvManager.selectServer!!)!!
        // The bypass list as AutoBypassManager writes it.
        MmkvManager.encodeSettings("pref_per_app_proxy", true)
        MmkvManager.encodeSettings("pref_bypass_apps", true)
        MmkvManager.encodeSettings("pref_per_app_proxy_set", setOf("com.bank.app"))
        // The system asks the user before the app's first VPN.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.action.PREPARE"))
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().get()
        val hint = activity.findViewById<TextView>(R.id.tv_connect_hint)
        assertEquals(app.getString(R.string.brand_main_disconnected), hint.text)
        val power = activity.findViewById<ImageView>(R.id.btn_power)
        assertEquals(R.drawable.power_button_off, shadowOf(power.drawable.current).createdFromResId)

        activity.findViewById<android.view.View>(R.id.btn_power).performClick()
        val permission = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(permission.intent, Activity.RESULT_OK, null)
        val started = shadowOf(app).nextStartedService
        assertEquals(V2RayVpnService::class.java.name, started.component?.className)
        // Started services are not run automatically here, so the captured intent drives a built
        // service; idling the main looper then delivers the new state to the activity.
        val service = Robolectric.buildService(V2RayVpnService::class.java, started).create().startCommand(0, 1).get()
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(V2RayServiceManager.isRunning())
        assertEquals(selected.remarks, shadowOf(shadowOf(service).lastForegroundNotification).contentText)
        assertEquals(app.getString(R.string.brand_main_connected), hint.text)
        assertEquals(R.drawable.power_button_on, shadowOf(power.drawable.current).createdFromResId)
        // Expected is the stored bypass entry plus the app's own package.
        assertEquals(setOf("com.bank.app", app.packageName), ShadowVpnBuilder.disallowed.toSet())
        // The node diagnostics read the core's outbound status once the core runs.
        val diagnostics = app.getSharedPreferences("node_diagnostics_v1", Context.MODE_PRIVATE)
        // The sample is written off the main looper, so this polls every 20 ms for up to 5 seconds
        // until last_sample is nonzero.
        val deadline = System.currentTimeMillis() + 5_000
        while (diagnostics.getLong("last_sample", 0L) == 0L && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(diagnostics.getLong("last_sample", 0L) > 0L)

        activity.findViewById<android.view.View>(R.id.btn_power).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertFalse(V2RayServiceManager.isRunning())
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals(app.getString(R.string.brand_main_disconnected), hint.text)
    }
}
