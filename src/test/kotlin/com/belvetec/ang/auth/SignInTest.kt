package com.belvetec.ang.auth

import com.belvetec.ang.AppTest
import com.belvetec.ang.handler.MmkvManager
import java.net.HttpURLConnection
import java.net.URL
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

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
    fun telegramPageRedirectBackToTheAppSignsIn() {
        val telegramId = newTelegramId()
        val authUrl = runBlocking { BackendAuthManager.beginTelegramAuth() }
        // The user confirms on Telegram's page, which sends the browser back to the app's deep link.
        val (status, callback) = httpGet("$authUrl&confirm=1&id=$telegramId")
        assertEquals(HttpURLConnection.HTTP_MOVED_TEMP, status)
        assertTrue(callback!!.startsWith("vpndone://auth/telegram?"))

        runBlocking { BackendAuthManager.handleTelegramCallback(callback) }

        assertEquals(telegramId, sessionUser()?.telegramId)
    }
}
