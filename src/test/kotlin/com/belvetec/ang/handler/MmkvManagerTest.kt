package com.belvetec.ang.handler

import com.belvetec.ang.dto.EConfigType
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.dto.SubscriptionItem
import com.belvetec.ang.AppTest
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class MmkvManagerTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun settingsReadBackUnderTheirKeyAndTypeAfterRestart() {
        MmkvManager.encodeSettings("pref_auth_access_token", "token-1")
        MmkvManager.encodeSettings("pref_session_logged_in", true)
        MmkvManager.encodeSettings("pref_auth_expires_at", 1_700_000_000_000L)
        MmkvManager.encodeSettings("pref_per_app_proxy_set", mutableSetOf("com.a", "com.b"))

        MMKV.initialize(app) // the app starts again: values come back from the files

        assertEquals("token-1", MmkvManager.decodeSettingsString("pref_auth_access_token"))
        assertTrue(MmkvManager.decodeSettingsBool("pref_session_logged_in", false))
        assertEquals(1_700_000_000_000L, MmkvManager.decodeSettingsLong("pref_auth_expires_at", 0L))
        assertEquals(setOf("com.a", "com.b"), MmkvManager.decodeSettingsStringSet("pref_per_app_proxy_set"))
        assertEquals("Bearer", MmkvManager.decodeSettingsString("pref_auth_token_type", "Bearer"))
    }

    @Test
    fun removingTheSelectedServerClearsTheSelection() {
        val kept = MmkvManager.encodeServerConfig("", ProfileItem(EConfigType.VLESS, remarks = "Auto", server = "h1", serverPort = "443"))
        val removed = MmkvManager.encodeServerConfig("", ProfileItem(EConfigType.TROJAN, remarks = "DE", server = "h2"))
        MmkvManager.encodeServerRaw(removed, "trojan://h2")
        MmkvManager.selectServer = removed

        MmkvManager.removeServer(removed)

        assertEquals(listOf(kept), MmkvManager.decodeAllServerList())
        assertNull(MmkvManager.decodeServerConfig(removed))
        assertNull(MmkvManager.decodeServerRaw(removed))
        assertTrue(MmkvManager.selectServer.isNullOrBlank())
        assertEquals("Auto", MmkvManager.decodeServerConfig(kept)?.remarks)

        MmkvManager.selectServer = kept
        MmkvManager.removeServer(removed) // another guid leaves the selection alone
        assertEquals(kept, MmkvManager.selectServer)
    }

    @Test
    fun newSubscriptionGetsAGuid() {
        val item = SubscriptionItem(remarks = "Key", url = "https://sub.example/s/1", enabled = true, autoUpdate = true)
        val guid = MmkvManager.encodeSubscription("", item)

        assertFalse(guid.isBlank())
        val stored = MmkvManager.decodeSubscriptions().single()
        assertEquals(guid, stored.guid)
        assertEquals(item, stored.subscription)

        MmkvManager.removeSubscription(guid)
        assertTrue(MmkvManager.decodeSubscriptions().isEmpty())
    }
}
