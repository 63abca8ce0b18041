package com.belvetec.ang.auth

import com.belvetec.ang.AppTest
import com.belvetec.ang.R
import com.belvetec.ang.TestBackend
import com.belvetec.ang.handler.MmkvManager
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import java.util.UUID
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

/** Each test signs in its own account: one stub backend serves every test of the JVM. */
internal fun newTelegramId() = Random.nextLong(1_000_000_000L, 9_000_000_000L)

/** Signs in as the Telegram login widget's result does (LoginActivity's telegramDirectAuthLauncher). */
internal fun signInWithTelegram(telegramId: Long): MobileBootstrap = runBlocking {
    BackendAuthManager.loginWithTelegramDirect(
        JSONObject().put("id", telegramId).put("first_name", "Tester")
            .put("auth_date", System.currentTimeMillis() / 1000).put("hash", "widget-hash")
    )
}

/** The account the stored session belongs to, as the next bootstrap reports it. */
internal fun sessionUser(): MobileUser? = runBlocking { BackendAuthManager.refreshBootstrap() }.user

internal fun storedAccessToken(): String = MmkvManager.decodeSettingsString("pref_auth_access_token").orEmpty()

/** A plain request on the stub that follows no redirect: its status and Location header. */
internal fun httpGet(url: String, accessToken: String? = null): Pair<Int, String?> {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.instanceFollowRedirects = false
    accessToken?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
    return try {
        connection.responseCode to connection.getHeaderField("Location")
    } finally {
        connection.disconnect()
    }
}

class SignInTest : AppTest() {

    @Test
    fun codeFromTheAppCodeScreenSignsInAFreshInstallAndAWrongCodeIsRefused() {
        val telegramId = newTelegramId()
        signInWithTelegram(telegramId)
        val code = runBlocking { BackendAuthManager.fetchAppLoginCode() }.code
        runBlocking { BackendAuthManager.invalidateSession() }

        val wrong = runCatching { runBlocking { BackendAuthManager.loginWithCode("000000") } }.exceptionOrNull()
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.err_api_invalid_code), wrong?.message)
        assertFalse(runBlocking { BackendAuthManager.hasSession() })

        runBlocking { BackendAuthManager.loginWithCode(code) }
        assertEquals(telegramId, sessionUser()?.telegramId)
    }

    @Test
    fun googleIdTokenSignsIn() {
        val email = "g${UUID.randomUUID()}@example.test"
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val claims = JSONObject().put("sub", UUID.randomUUID().toString()).put("email", email)
            .put("aud", "stub-web-client.apps.googleusercontent.com")
        val idToken = encoder.encodeToString("""{"alg":"RS256"}""".toByteArray()) + "." +
            encoder.encodeToString(claims.toString().toByteArray()) + ".signature"

        runBlocking { BackendAuthManager.loginWithGoogle(idToken) }

        val user = sessionUser()
        assertEquals(email, user?.email)
        assertTrue(user!!.googleLinked)
    }

    @Test
    fun telegramWidgetPayloadSignsIn() {
        val telegramId = newTelegramId()
        signInWithTelegram(telegramId)
        assertTrue(runBlocking { BackendAuthManager.hasSession() })
        assertEquals(telegramId, sessionUser()?.telegramId)
    }

    @Test
    fun telegramPageRedirectBackToTheAppSignsIn() {
        val telegramId = newTelegramId()
        val authUrl = runBlocking { BackendAuthManager.beginTelegramAuth() }
        // The user confirms on Telegram's page, which sends the browser back to the app's deep link.
        val (status, callback) = httpGet("$authUrl&confirm=1&id=$telegramId")
        assertEquals(302, status)
        assertTrue(callback!!.startsWith("vpndone://auth/telegram?"))

        runBlocking { BackendAuthManager.handleTelegramCallback(callback) }

        assertEquals(telegramId, sessionUser()?.telegramId)
    }
}
