package com.belvetec.ang

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import com.belvetec.ang.auth.BackendAuthManager
import com.belvetec.ang.ui.MainActivity
import com.tencent.mmkv.MMKV
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper (its clock 100 ms further each round, so the app's delays pass) until [condition]
 * holds; the app's IO work runs on its own threads meanwhile.
 */
fun waitUntil(timeoutMs: Long = 30_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("Condition not met within $timeoutMs ms")
        Thread.sleep(10)
    }
}

/** The launcher activity of the manifest, started as Android starts the app. */
fun launchApp(): Activity {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val screen = Class.forName(intent.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(screen, intent).setup().get()
}

/** The activity [from] started last, run up to resumed; null when it started none. */
fun startedBy(from: Activity): Activity? {
    val intent = shadowOf(from).nextStartedActivity ?: return null
    @Suppress("UNCHECKED_CAST")
    val screen = Class.forName(intent.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(screen, intent).setup().get()
}

/** A JSON POST to the stub backend, as a client of its API (with [token] as bearer when given). */
fun stubPost(path: String, body: JSONObject = JSONObject(), token: String? = null): JSONObject {
    val connection = URL(TestBackend.server.baseUrl + path).openConnection() as HttpURLConnection
    connection.requestMethod = "POST"
    connection.doOutput = true
    connection.setRequestProperty("Content-Type", "application/json")
    token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
    connection.outputStream.use { it.write(body.toString().toByteArray()) }
    return JSONObject(connection.inputStream.use { String(it.readBytes()) })
}

/** Registers [username] on the stub backend; its access token. */
fun registerAccount(username: String): String = stubPost(
    "/api/mobile/auth/register",
    JSONObject().put("username", username).put("email", "$username@example.test").put("password", "password-$username"),
).getJSONObject("tokens").getString("access_token")

/** A one-time app code that signs [username] (a new account on the stub) in. */
fun appCodeForNewAccount(username: String): String =
    stubPost("/api/mobile/auth/app-code", token = registerAccount(username)).getString("code")

/** Hands the result [screen] set back to [caller], as Android does when [screen], started for a result, ends. */
fun returnResult(caller: Activity, screen: Activity) {
    shadowOf(caller).receiveResult(screen.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    shadowOf(Looper.getMainLooper()).idle()
}

/** What Android's "clear data" does to the app: its preferences and files go, and MMKV reads its folder afresh. */
fun clearAppData() {
    val app = RuntimeEnvironment.getApplication()
    File(app.dataDir, "shared_prefs").list()?.forEach { app.getSharedPreferences(it.removeSuffix(".xml"), Context.MODE_PRIVATE).edit().clear().commit() }
    app.dataDir.listFiles()?.forEach { it.deleteRecursively() }
    MMKV.initialize(app)
}

/** The screen of the drawer's [item], as the signed-in user goes there: with the trial key the app's sign-in gives. */
fun openFromDrawer(item: Int): Activity {
    runBlocking { BackendAuthManager.activateTrial() }
    val main = startedBy(launchApp()) as MainActivity
    main.findViewById<View>(item).performClick()
    return startedBy(main)!!
}
