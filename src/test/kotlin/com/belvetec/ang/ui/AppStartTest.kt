/*
 * Covers the ways the app starts and signs in: an app code, Google with an account on the device
 * or with Google's fallback screen, a wrong code, and the Telegram widget's link handling. It also
 * covers the subscription update job that the start schedules, and a server switch while
 * connected. Each test launches through the shared helpers and waits on TestBackend. The core loop
 * is stopped after every test, so a VPN started in one test is not running when the next begins.
 */
package com.belvetec.ang.ui

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.app.job.JobScheduler
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.content.Context
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.background.systemjob.SystemJobScheduler
import com.belvetec.ang.AppTest
import com.belvetec.ang.R
import com.belvetec.ang.TestBackend
import com.belvetec.ang.appCodeForNewAccount
import com.belvetec.ang.auth.BackendAuthManager
import com.belvetec.ang.auth.newTelegramId
import com.belvetec.ang.auth.signInWithTelegram
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.V2RayServiceManager
import com.belvetec.ang.service.ShadowVpnBuilder
import com.belvetec.ang.service.V2RayVpnService
import kotlinx.coroutines.runBlocking
import com.belvetec.ang.launchApp
import com.belvetec.ang.startedBy
import com.belvetec.ang.waitUntil
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity
import com.google.android.gms.common.api.Status
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowToast

class AppStartTest : AppTest() {
    @After
    fun stopCore() = V2RayServiceManager.stopCoreLoop()

    /**
     * Types the code and taps login. The outcome is asynchronous, so callers wait for a started
     * activity or a toast.
     */
    private fun signInWithCode(login: LoginActivity, code: String) {
        login.findViewById<EditText>(R.id.etCode).setText(code)
        login.findViewById<TextView>(R.id.btnLogin).performClick()
    }

    @Test
    fun signInByCodeOpensMainWithTheSelectedKeyAndTheNextLaunchGoesStraightThere() {
        val login = launchApp() as LoginActivity
        // The account is created with the username "start-code". The key lookup below filters on
        // that name.
        signInWithCode(login, appCodeForNewAccount("start-code"))
        waitUntil { shadowOf(login).peekNextStartedActivity() != null }
        val main = startedBy(login) as MainActivity
        // A new account has no key: the first sign-in activates the trial, and its key is the selected one.
        val keyId = TestBackend.server.state { keys.values.single { users[it.userId]?.username == "start-code" }.id }
        val selectedKey = main.findViewById<TextView>(R.id.tv_selected_key)
        // The trailing space keeps "#1" from matching "#12".
        waitUntil { "#$keyId " in selectedKey.text }
        assertTrue(main.findViewById<TextView>(R.id.card_trial_activated_notice).isVisible)

        val nextLaunch = launchApp()
        val warmMain = startedBy(nextLaunch) as MainActivity
        // Once a session is stored, the launch activity starts MainActivity and finishes itself.
        assertTrue(nextLaunch.isFinishing)
        waitUntil { warmMain.findViewById<TextView>(R.id.tv_selected_key).text.contains("#$keyId ") }
    }

    @Test
    fun googleSignInTakesTheDeviceAccountsIdTokenToMain() {
        // A device whose credentials come from the provider its manifest names (no platform credential service).
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        val login = launchApp() as LoginActivity
        // Adds a "com.google"-type account for the device-account path to find.
        shadowOf(AccountManager.get(login)).addAccount(Account("start-google@example.test", "com.google"))
        // The client id of the fetched public config is the token's audience the backend accepts.
        waitUntil { "stub-web-client.apps.googleusercontent.com" in login.resolveImmediatePublicConfig().googleClientIds }
        login.findViewById<TextView>(R.id.btnGoogleLogin).performClick()
        waitUntil { shadowOf(login).peekNextStartedActivity() != null }
        assertTrue(startedBy(login) is MainActivity)
        // The backend now has a user with that email and a Google subject.
        assertTrue(TestBackend.server.state { users.values.any { it.email == "start-google@example.test" && it.googleSub != null } })
    }

    @Test
    fun googleSignInWithNoAccountOnTheDeviceFallsBackToGooglesSignInScreenWhoseCancelTheAppReports() {
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        val login = launchApp() as LoginActivity
        waitUntil { "stub-web-client.apps.googleusercontent.com" in login.resolveImmediatePublicConfig().googleClientIds }
        login.findViewById<TextView>(R.id.btnGoogleLogin).performClick()
        // Idling the main looper on each poll lets posted work run before the check.
        waitUntil { shadowOf(Looper.getMainLooper()).idle(); shadowOf(login).peekNextStartedActivityForResult() != null }
        val signIn = shadowOf(login).nextStartedActivityForResult
        // With no account on the device, the fallback is Google's own SignInHubActivity.
        assertEquals(SignInHubActivity::class.java.name, signIn.intent.component?.className)

        // Google's screen, backed out of, answers as play-services-auth does.
        val cancelled = Intent().putExtra("googleSignInStatus", Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED))
        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_CANCELED, cancelled)
        waitUntil { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() != null }
        // The cancel shows its own message.
        assertEquals(login.getString(R.string.brand_google_sign_in_cancelled), ShadowToast.getTextOfLatestToast())
        // The Google button stays visible, so the user can try again.
        assertTrue(login.findViewById<View>(R.id.btnGoogleLogin).isVisible)
    }

    @Test
    fun theStartSchedulesThePeriodicSubscriptionUpdateOnWorkManagersDeclaredJobService() {
        val app = launchApp().application
        // WorkManager's own (namespaced) JobScheduler, which holds its jobs.
        val scheduler = WorkManagerImpl.getInstance(app).schedulers.filterIsInstance<SystemJobScheduler>().single()
        // Reflection reads the private mJobScheduler that SystemJobScheduler holds its jobs in.
        val jobs = SystemJobScheduler::class.java.getDeclaredField("mJobScheduler").apply { isAccessible = true }.get(scheduler) as JobScheduler
        waitUntil { jobs.allPendingJobs.isNotEmpty() }
        // Exactly one job is pending.
        val job = jobs.allPendingJobs.single()
        // The job's service must be guarded by BIND_JOB_SERVICE, as JobScheduler requires of job
        // services.
        assertEquals(Manifest.permission.BIND_JOB_SERVICE, app.packageManager.getServiceInfo(job.service, 0).permission)
    }

    @Test
    @Config(shadows = [ShadowVpnBuilder::class])
    fun anotherServerPickedWhileConnectedIsConnectedAtOnce() {
        signInWithTelegram(newTelegramId())
        // The trial gives the account a key and servers to connect to.
        runBlocking { BackendAuthManager.activateTrial() }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val app = main.application
        // Builds the service from the last started-service intent, runs onStartCommand and idles
        // the looper.
        fun runStartedService() = Robolectric.buildService(V2RayVpnService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get().also { shadowOf(Looper.getMainLooper()).idle() }
        main.findViewById<View>(R.id.btn_power).performClick()
        // The power button started the first service instance.
        val first = runStartedService()
        val other = MmkvManager.decodeAllServerList().first { it != MmkvManager.selectServer }

        main.findViewById<View>(R.id.card_selected_server).performClick()
        val picker = shadowOf(main).nextStartedActivityForResult
        // The stored selection is changed as well as the guid returned in the result.
        MmkvManager.selectServer = other
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putExtra(ServerPickerActivity.EXTRA_SELECTED_SERVER_GUID, other))
        shadowOf(Looper.getMainLooper()).idle()

        // The running instance stops itself, and a new start follows.
        assertTrue(shadowOf(first).isStoppedBySelf)
        val second = runStartedService()
        assertTrue(V2RayServiceManager.isRunning())
        // The new instance's foreground notification names the newly picked server.
        assertEquals(MmkvManager.decodeServerConfig(other)!!.remarks, shadowOf(shadowOf(second).lastForegroundNotification).contentText)
    }

    @Test
    fun theTelegramWidgetScreenOpensOtherSitesOutsideItsWebView() {
        val login = launchApp() as LoginActivity
        // The Telegram button is tapped only once the public config enables direct auth.
        waitUntil { login.resolveImmediatePublicConfig().telegramDirectAuthEnabled }
        login.findViewById<View>(R.id.btnTelegramLogin).performClick()
        waitUntil { shadowOf(login).peekNextStartedActivity() != null }
        val widget = startedBy(login) as TelegramDirectAuthActivity
        val webView = widget.findViewById<WebView>(R.id.web_view)
        // Asks the WebView client whether it takes over a main-frame GET made with a gesture. true
        // means the client handled the URL itself.
        fun navigate(url: String) = shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })

        // Telegram's own auth page stays inside the WebView, and nothing is started.
        assertFalse(navigate("https://oauth.telegram.org/auth?bot_id=1"))
        assertNull(shadowOf(widget).nextStartedActivity)
        // A link the widget's page leads to elsewhere: that site's page never gets the sign-in bridge.
        assertTrue(navigate("https://example.com/offer"))
        // The outside link opens as a VIEW intent for that URL.
        assertEquals("https://example.com/offer", shadowOf(widget).nextStartedActivity.dataString)
    }

    @Test
    fun aWrongCodeShowsTheErrorAndStays() {
        val login = launchApp() as LoginActivity
        appCodeForNewAccount("start-wrong-code")
        // An account with a code exists, but "000000" is submitted instead of that code.
        signInWithCode(login, "000000")
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(login.getString(R.string.err_api_invalid_code), ShadowToast.getTextOfLatestToast())
        assertTrue(login.findViewById<TextView>(R.id.btnLogin).isShown)
        // The failed login neither starts nor finishes anything.
        assertNull(shadowOf(login).nextStartedActivity)
    }
}
