/*
 * Tests of BackendAuthManager against the stub backend that all tests share. Each test signs in a
 * new Telegram id and drives one flow: session restore, bootstrap, trial, logout or promo preview.
 * It checks both what the app keeps locally (stored token, selected key, imported servers) and
 * what the server's state holds. paidKey makes a key the way an outside purchase would: it creates
 * the payment over HTTP with the account's token, then confirms it on the server directly.
 */
package com.belvetec.ang.auth

import com.belvetec.ang.AppTest
import com.belvetec.ang.R
import com.belvetec.ang.TestBackend
import com.belvetec.ang.markPaid
import com.belvetec.ang.stubPost
import com.belvetec.ang.handler.MmkvManager
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class AccountTest : AppTest() {
    /**
     * A getter, so each read goes to TestBackend.server, the single instance for the JVM.
     */
    private val server get() = TestBackend.server

    /** A purchase of [planId] made outside the app with the account's token and paid: the id of its new key. */
    private fun paidKey(planId: Int, accessToken: String = storedAccessToken()): String {
        // The method "card" means markPaid sets no auto-renewal, which it does only for
        // "subscription".
        val payment = JSONObject().put("action", "new").put("method", "card").put("plan_id", planId)
        val paymentId = stubPost("/api/mobile/payments/create", payment, accessToken).getString("payment_id")
        server.markPaid(paymentId)
        // markPaid sets resultKeyId only when the plan exists on the stub, so planId must be one
        // of its plans.
        return server.state { payments.getValue(paymentId).resultKeyId.toString() }
    }

    /** The user ids of the servers imported into the VPN, and the one that a key's servers carry. */
    private fun importedServerUsers() =
        MmkvManager.decodeAllServerList().map { MmkvManager.decodeServerConfig(it)?.password }.toSet()

    /**
     * The key's uuid on the server; importedServerUsers compares it with the password of each
     * imported config.
     */
    private fun keyUser(keyId: String) = server.state { keys.getValue(keyId.toInt()).uuid }

    @Test
    fun restoreRefreshesAnExpiredAccessToken() {
        val telegramId = newTelegramId()
        // The server is shared, so the TTL is put back in finally even if sign-in fails.
        val ttl = server.accessTtl
        // The client counts a token as expired 30 s early: this one is expired for it, still valid for the server.
        server.accessTtl = Duration.ofSeconds(10)
        try {
            signInWithTelegram(telegramId)
        } finally {
            server.accessTtl = ttl
        }
        val expired = storedAccessToken()
        // The server still accepts this token, so the purchase goes through while the client will
        // treat the token as expired.
        val key = paidKey(1, expired)

        // The restore has to refresh the token before it can load keys. The checks below cover the
        // key list, the selected key, a changed token, and that the new token opens bootstrap.
        val restored = runBlocking { BackendAuthManager.initializeSession() }

        assertEquals(listOf(key), restored.keys.map { it.id })
        assertEquals(key, BackendAuthManager.getSelectedKeyId())
        assertNotEquals(expired, storedAccessToken())
        assertEquals(200, httpGet("${server.baseUrl}/api/mobile/bootstrap", storedAccessToken()).first)
    }

    @Test
    fun bootstrapWithAKeyImportsItsServers() {
        signInWithTelegram(newTelegramId())
        val key = paidKey(3)

        // syncVpnState = true is what imports servers: the imported set must be exactly this key's
        // uuid.
        val bootstrap = runBlocking { BackendAuthManager.refreshBootstrap(syncVpnState = true) }

        assertEquals(listOf(key), bootstrap.keys.map { it.id })
        assertEquals(key, BackendAuthManager.getSelectedKeyId())
        assertEquals(setOf(keyUser(key)), importedServerUsers())
    }

    @Test
    fun trialIsGrantedOnceAndImported() {
        signInWithTelegram(newTelegramId())

        val trial = runBlocking { BackendAuthManager.activateTrial() }.key
        assertTrue(trial.title.contains("[FREE]"))
        assertEquals(trial.id, BackendAuthManager.getSelectedKeyId())
        assertEquals(setOf(keyUser(trial.id)), importedServerUsers())

        // The second activation has to fail; runBlocking rethrows the exception, and runCatching
        // keeps it for the checks.
        val again = runCatching { runBlocking { BackendAuthManager.activateTrial() } }.exceptionOrNull()
        assertEquals(409, (again as MobileApiException).code)
        // LoginActivity.normalizeTrialError tells "trial already used" by this word.
        assertTrue(again.message.contains("использован"))
        // The refused activation added no key.
        assertEquals(listOf(trial.id), runBlocking { BackendAuthManager.refreshBootstrap() }.keys.map { it.id })
    }

    @Test
    fun logoutEndsTheSessionOnBothSides() {
        signInWithTelegram(newTelegramId())
        val token = storedAccessToken()

        assertTrue(runBlocking { BackendAuthManager.logout() }.isSuccess)

        assertFalse(runBlocking { BackendAuthManager.hasSession() })
        // The old token now gets 401 from the server, so logout reached the backend and did not
        // only clear local state.
        assertEquals(401, httpGet("${server.baseUrl}/api/mobile/bootstrap", token).first)
    }

    @Test
    fun blankPromoCodeIsRefused() {
        signInWithTelegram(newTelegramId())

        val error = runCatching {
            // The input is whitespace only. The expected message is the app's own string resource,
            // with code 400.
            runBlocking { BackendAuthManager.previewPromoCode("  ", "new", listOf(1)) }
        }.exceptionOrNull() as MobileApiException

        assertEquals(400, error.code)
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.err_enter_promo), error.message)
    }
}
