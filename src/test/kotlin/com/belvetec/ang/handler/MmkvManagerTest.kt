/*
 * Checks that MmkvManager.removeServer drops a profile's config, its raw link and its guid from
 * the server list. It clears the selected server only when the removed guid is the selected one.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.dto.EConfigType
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MmkvManagerTest : AppTest() {
    @Test
    fun removingTheSelectedServerClearsTheSelection() {
        val kept = MmkvManager.encodeServerConfig("", ProfileItem(EConfigType.VLESS, remarks = "Auto", server = "h1", serverPort = "443"))
        val removed = MmkvManager.encodeServerConfig("", ProfileItem(EConfigType.TROJAN, remarks = "DE", server = "h2"))
        // A raw link is stored under the removed guid, so the test can show removal clears it as
        // well.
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
}
