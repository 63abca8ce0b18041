/*
 * Checks how share links and subscription content become stored server profiles. Each test gets an
 * account and trial key from the stub backend, imports through AngConfigManager, and reads the
 * result back from MmkvManager. The first test also passes an imported profile through
 * V2RayServiceManager.buildCoreConfig to check that the core's outbound carries the same address,
 * port and id. The others drive the WorkManager job for auto-update subscriptions, reimport over
 * an existing subscription, and disabled or failing fetches. Servers are found by their remarks,
 * so remarks must be unique among stored profiles.
 */
package com.belvetec.ang.handler

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.belvetec.ang.AppTest
import com.belvetec.ang.TestBackend
import com.belvetec.ang.dto.EConfigType
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.dto.SubscriptionCache
import com.belvetec.ang.dto.SubscriptionItem
import com.belvetec.ang.registerAccount
import com.belvetec.ang.stubPost
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

class AngConfigManagerTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    /** A new account's trial key from the stub backend. */
    private fun trialKey(): JSONObject {
        // The random eight-character suffix gives each call its own account name on the shared
        // stub.
        val token = registerAccount("u" + UUID.randomUUID().toString().take(8))
        return stubPost("/api/mobile/trial/activate", token = token).getJSONObject("key")
    }

    /**
     * Maps remarks to guid. With duplicate remarks, associate keeps only the last guid, so every
     * lookup below relies on unique remarks.
     */
    private fun servers() = MmkvManager.decodeAllServerList().associate { guid -> MmkvManager.decodeServerConfig(guid)!!.remarks to guid }

    @Test
    fun aKeysConnectionStringAndSubscriptionImportIntoServersTheCoreCanUse() {
        val key = trialKey()
        val uuid = key.getString("connection_string").substringAfter("://").substringBefore('@')

        // One link imports one server. The second value is 0 here and 1 in later cases, where the
        // content had a line that is no server link.
        assertEquals(1 to 0, AngConfigManager.importBatchConfig(key.getString("connection_string"), "__default_subscription__", false))
        val nl = MmkvManager.decodeServerConfig(servers().getValue("NL 1"))!!
        // The whole profile is compared: the stub's loopback host and port, tcp with no security,
        // and the link's id kept in password.
        assertEquals(ProfileItem(EConfigType.VLESS, "NL 1", "127.0.0.1", "20801", "tcp", "none", method = "none",
            password = uuid, subscriptionId = "__default_subscription__"), nl)
        // The profile is built with no extra map and the default SOCKS port. The first outbound in
        // the resulting JSON is the one made from the profile.
        val outbound = JSONObject(V2RayServiceManager.buildCoreConfig(nl, emptyMap(), V2RayServiceManager.DEFAULT_SOCKS_PORT.toInt())).getJSONArray("outbounds").getJSONObject(0)
        val vnext = outbound.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
        assertEquals("vless 127.0.0.1 20801 $uuid", "${outbound.getString("protocol")} ${vnext.getString("address")} ${vnext.getInt("port")} " +
            vnext.getJSONArray("users").getJSONObject(0).getString("id"))

        // The subscription's content is base64 of one link per server.
        MmkvManager.encodeSubscription("", SubscriptionItem("Key", key.getString("subscription_url"), enabled = true, autoUpdate = true))
        val result = AngConfigManager.updateConfigViaSubAll()

        // One subscription fetched successfully gives four servers. Every other count stays at its
        // default.
        assertEquals(AngConfigManager.SubscriptionUpdateResult(configCount = 4, successCount = 1), result)
        val imported = servers().keys.associateWith { MmkvManager.decodeServerConfig(servers().getValue(it))!! }
        assertEquals(setOf("NL 1", "NL 2", "DE 1", "DE 2"), imported.keys)
        assertEquals(EConfigType.SHADOWSOCKS, imported.getValue("NL 2").configType)
        assertEquals("aes-256-gcm", imported.getValue("NL 2").method)
        assertEquals(EConfigType.VMESS, imported.getValue("DE 1").configType)
        assertEquals(EConfigType.TROJAN, imported.getValue("DE 2").configType)
        // All four links share the key's id and the stub's host, whatever their protocol.
        assertTrue(imported.values.all { it.password == uuid && it.server == "127.0.0.1" })
    }

    @Test
    fun theSubscriptionJobUpdatesTheSubscriptionsMarkedForAutoUpdate() {
        val url = trialKey().getString("subscription_url")
        MmkvManager.encodeSubscription("", SubscriptionItem("Auto", url, enabled = true, autoUpdate = true))
        // The manual subscription has the same URL. If it were fetched too, a second set of the
        // same four remarks would appear under its own subscription.
        MmkvManager.encodeSubscription("", SubscriptionItem("Manual", url, enabled = true, autoUpdate = false))
        // The app started the job, which waits for a connected network: the phone comes online.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // Robolectric's active network starts without a validated internet capability. Adding
        // INTERNET and VALIDATED lets the job's network constraint be met.
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, caps)

        // The job is found by its unique work name. single() fails if there are none or several.
        val work = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("subscription_updater").get().single() }
        val deadline = System.currentTimeMillis() + 10_000
        // Polls until servers exist and the job has left RUNNING, for at most 10 s.
        while ((MmkvManager.decodeAllServerList().isEmpty() || work().state == WorkInfo.State.RUNNING) && System.currentTimeMillis() < deadline) {
            // Idling the main looper runs posted work. Re-sending the capability change to each
            // registered callback lets WorkManager's network tracking see the connection.
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(connectivity.activeNetwork!!, caps) }
            Thread.sleep(20)
        }
        // ENQUEUED after a run means the job stays scheduled for its next turn rather than
        // finished.
        assertEquals(WorkInfo.State.ENQUEUED, work().state)
        // Exactly four servers, in link order, show that only the auto-update subscription was
        // fetched.
        assertEquals(listOf("NL 1", "NL 2", "DE 1", "DE 2"), MmkvManager.decodeAllServerList().map { MmkvManager.decodeServerConfig(it)!!.remarks })
    }

    @Test
    fun reimportReplacesTheSubscriptionsServersKeepingTheGuidsOfThoseThatStay() {
        // A server of another subscription, which reimporting s1 must leave alone.
        val other = MmkvManager.encodeServerConfig("", ProfileItem(EConfigType.SOCKS, "Other", "h", "1080", subscriptionId = "s2"))
        // Subscription s1 starts with servers A and B.
        AngConfigManager.importBatchConfig("trojan://pw@a.example:443#A\nvless://id@b.example:443?type=ws&path=%2Fws#B", "s1", false)
        val before = servers()

        val (count, rest) = AngConfigManager.importBatchConfig(
            "trojan://pw2@a.example:8443#A\nhttp://not-a-server\nss://YWVzLTEyOC1nY206cHc@c.example:8388#C", "s1", false
        )

        // Two servers were imported and one line was not a server link.
        assertEquals(2 to 1, count to rest)
        // B, missing from the new content, is removed. A stays, C is added, and Other is
        // untouched.
        assertEquals(setOf("Other", "A", "C"), servers().keys)
        // A keeps its guid although its port and password changed.
        assertEquals(before["A"], servers()["A"])
        assertEquals("8443", MmkvManager.decodeServerConfig(servers().getValue("A"))!!.serverPort)
        // The ss link's method and password come out of its encoded user part.
        assertEquals("aes-128-gcm" to "pw", MmkvManager.decodeServerConfig(servers().getValue("C"))!!.let { it.method to it.password })
        // Content with no server leaves the subscription's servers as they are.
        assertEquals(0 to 1, AngConfigManager.importBatchConfig("<html>error</html>", "s1", false))
        // The guid set shows the failed import removed and added nothing.
        assertEquals(setOf(other, before["A"], servers()["C"]), MmkvManager.decodeAllServerList().toSet())
    }

    @Test
    fun updateSkipsDisabledSubscriptionsAndCountsFailedFetches() {
        val kept = MmkvManager.encodeServerConfig("", ProfileItem(EConfigType.TROJAN, "A", "a.example", "443", subscriptionId = "s1"))
        // A disabled subscription is counted as skipped without a fetch.
        val disabled = SubscriptionCache("s0", SubscriptionItem("Off", TestBackend.server.baseUrl + "/none", enabled = false))
        // The URL names a key id the stub does not have, so the fetch fails.
        val unknownKey = SubscriptionCache("s1", SubscriptionItem("Gone", TestBackend.server.baseUrl + "/api/mobile/keys/999999/subscription-content?token=x"))

        assertEquals(AngConfigManager.SubscriptionUpdateResult(skipCount = 1), AngConfigManager.updateConfigViaSub(disabled))
        assertEquals(AngConfigManager.SubscriptionUpdateResult(failureCount = 1), AngConfigManager.updateConfigViaSub(unknownKey))
        // The failed fetch leaves subscription s1's existing server in place.
        assertEquals(listOf(kept), MmkvManager.decodeAllServerList())
    }
}
