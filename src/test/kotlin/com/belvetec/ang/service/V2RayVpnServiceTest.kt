/*
 * Runs V2RayVpnService under Robolectric with ShadowVpnBuilder in place of the platform builder.
 * startService calls V2RayServiceManager.startVServiceFromToggle, then builds the service from the
 * intent it sent. The first test selects "Auto" and checks the failover candidates, ordered by the
 * speed book for the current network, their probe outbounds in the core, and reloading candidates
 * on a message. The second turns per-app mode on in SettingsActivity while connected and checks
 * the restart's disallowed apps. tearDown stops the core loop so no test inherits a running one.
 */
package com.belvetec.ang.service

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import androidx.core.view.allViews
import com.belvetec.ang.AppTest
import com.belvetec.ang.dto.EConfigType
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.V2RayServiceManager
import com.belvetec.ang.service.failover.NetworkInfoUtil
import com.belvetec.ang.ui.SettingsActivity
import com.belvetec.ang.util.MessageUtil
import com.google.android.material.materialswitch.MaterialSwitch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@Config(shadows = [ShadowVpnBuilder::class])
class V2RayVpnServiceTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Log assertions must see only this test's lines.
        ShadowLog.clear()
    }

    @After
    fun tearDown() {
        V2RayServiceManager.stopCoreLoop()
    }

    /**
     * Each server is a VLESS profile on port 443 with an id built from its host, in subscription
     * sub1 unless given.
     */
    private fun server(remarks: String, host: String, sub: String = "sub1") = MmkvManager.encodeServerConfig(
        "", ProfileItem(EConfigType.VLESS, remarks, host, "443", "tcp", password = "id-$host", subscriptionId = sub)
    )

    /** The intent startVServiceFromToggle sent, run as Android would run the service. */
    private fun startService(): V2RayVpnService {
        assertTrue(V2RayServiceManager.startVServiceFromToggle(app))
        val intent = shadowOf(app).nextStartedService
        assertEquals(V2RayVpnService::class.java.name, intent.component?.className)
        // startCommand passes flags 0 and start id 1.
        return Robolectric.buildService(V2RayVpnService::class.java, intent).create().startCommand(0, 1).get()
    }

    /**
     * The tags come from the status array of the core's outbound health JSON, in its order.
     */
    private fun outboundTags() = JSONObject(V2RayServiceManager.coreOutboundHealth()).getJSONArray("status")
        .let { s -> (0 until s.length()).map { s.getJSONObject(it).getString("outboundTag") } }

    @Test
    fun autoServerRunsTheFailoverMonitorOnItsCandidatesFastestFirstUntilTheVpnStops() {
        // The selected "Auto" server is not itself a candidate; only its subscription's other
        // servers are, so the sub2 server is left out.
        val auto = server("Auto", "0.0.0.0")
        val slow = server("Berlin", "de.example")
        val fast = server("Warsaw", "pl.example")
        server("Elsewhere", "other.example", sub = "sub2")
        MmkvManager.selectServer = auto
        // Warsaw was measured fastest on this kind of network.
        val key = NetworkInfoUtil.currentType(app) + "|10.1"
        MmkvManager.encodeSettings("pref_last_net_key", key)
        // Warsaw at 40 Mbps beats Berlin at 5 Mbps, and both are timestamped now.
        MmkvManager.encodeSettings("pref_speed_book", """{"$key":{"Berlin":{"mbps":5.0,"timeMs":${System.currentTimeMillis()}},"Warsaw":{"mbps":40.0,"timeMs":${System.currentTimeMillis()}}}}""")

        val service = startService()

        // The fastest candidate comes first.
        assertEquals(listOf(fast, slow), service.candidates)
        // After proxy, direct and block, each candidate gets one probe outbound, numbered by
        // index.
        assertEquals(listOf("proxy", "direct", "block", "probe-0", "probe-1"), outboundTags())
        // Candidate 1's probe channel is 13 above the default SOCKS port.
        assertEquals(V2RayServiceManager.DEFAULT_SOCKS_PORT.toInt() + 13, service.probePortFor(1))
        assertTrue(ShadowLog.getLogsForTag("com.example.tunnel").any { it.msg.contains("monitor starting, candidates=2") })

        // The subscription brought a third server: the service takes it as a candidate with its own probe channel.
        val third = server("Vienna", "at.example")
        // The message tells the running service to reload its candidate list.
        MessageUtil.sendMsg2Service(app, V2RayServiceManager.MSG_AUTO_SERVERS_UPDATED, "")
        shadowOf(Looper.getMainLooper()).idle()
        // After the reload, candidates follow storage order. The active index 1 still points at
        // Warsaw.
        assertEquals(listOf(slow, fast, third), service.candidates)
        assertEquals(1, service.activeIndex)
        assertTrue("probe-2" in outboundTags())

        V2RayServiceManager.stopVService(app)
        shadowOf(Looper.getMainLooper()).idle()

        assertFalse(service.isServiceActive())
        // Stopping the VPN ends the monitor, which logs a usage line.
        assertTrue(ShadowLog.getLogsForTag("com.example.tunnel").any { it.msg.startsWith("usage:") })
    }

    @Test
    fun turningPerAppOnInSettingsWhileConnectedRestartsTheVpnWithTheBypassedApps() {
        MmkvManager.selectServer = server("Berlin", "de.example")
        // Bypass mode is on with one app in the set.
        MmkvManager.encodeSettings("pref_bypass_apps", true)
        MmkvManager.encodeSettings("pref_per_app_proxy_set", setOf("com.bank.app"))
        val first = startService()
        // Cleared so only the restart's disallowed apps are checked.
        ShadowVpnBuilder.disallowed.clear()

        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        (settings.findViewById<ViewGroup>(android.R.id.content).allViews.first { it is MaterialSwitch }).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // The running service stops itself and sends a new start intent, which is built next.
        assertTrue(shadowOf(first).isStoppedBySelf)
        val intent = shadowOf(app).nextStartedService
        Robolectric.buildService(V2RayVpnService::class.java, intent).create().startCommand(0, 1)
        assertTrue(V2RayServiceManager.isRunning())
        // The restarted VPN excludes the bypassed app and the app's own package.
        assertEquals(setOf("com.bank.app", app.packageName), ShadowVpnBuilder.disallowed.toSet())
    }
}
