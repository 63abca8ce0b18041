/*
 * Drives the account screens through Robolectric against TestBackend, and reads the server's state
 * directly to confirm results. It covers the referral link with its copy and share actions, the
 * one-time app code used to sign in again after local data is wiped, the HTML bridge page in
 * InternalWebActivity, and the About screen with its licences.
 */
package com.belvetec.ang.ui

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.belvetec.ang.AppConfig
import com.belvetec.ang.AppTest
import com.belvetec.ang.R
import com.belvetec.ang.TestBackend.server
import com.belvetec.ang.auth.BackendAuthManager
import com.belvetec.ang.auth.newTelegramId
import com.belvetec.ang.auth.signInWithTelegram
import com.belvetec.ang.clearAppData
import com.belvetec.ang.handler.V2RayNativeManager
import com.belvetec.ang.launchApp
import com.belvetec.ang.openFromDrawer
import com.belvetec.ang.startedBy
import com.belvetec.ang.util.Utils
import com.belvetec.ang.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class AccountScreensTest : AppTest() {

    @Test
    fun theReferralScreenShowsTheAccountsLinkToCopyAndShare() {
        val telegramId = newTelegramId()
        signInWithTelegram(telegramId)
        val referral = openFromDrawer(R.id.drawer_referral)
        val linkView = referral.findViewById<TextView>(R.id.tv_referral_link)
        // The link is filled in asynchronously, so the test waits for any text.
        waitUntil { linkView.text.isNotEmpty() }
        val link = linkView.text.toString()
        val userId = server.state { users.values.single { it.telegramId == telegramId }.id }
        // The user id appears inside a URL-encoded parameter: "%3D" is "=", giving
        // "utm_content=REF<id>".
        assertTrue("utm_content%3DREF$userId" in link)

        referral.findViewById<View>(R.id.btn_copy_referral).performClick()
        val clipboard = referral.getSystemService(ClipboardManager::class.java)
        assertEquals(link, clipboard.primaryClip!!.getItemAt(0).text)
        referral.findViewById<View>(R.id.btn_share_referral).performClick()
        // The started intent wraps the actual share intent in EXTRA_INTENT, as a chooser does.
        val share = shadowOf(referral).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(link, share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun theAppCodeRefreshesAndSignsTheSameAccountInAfterTheAppsDataIsCleared() {
        val telegramId = newTelegramId()
        signInWithTelegram(telegramId)
        val screen = openFromDrawer(R.id.drawer_app_code)
        val code = screen.findViewById<TextView>(R.id.tv_code_value)
        // The code is shown as two groups of three digits.
        waitUntil { code.text.matches(Regex("\\d{3} \\d{3}")) }
        // The remaining time reads from 0:00 up to 3:59.
        assertTrue(screen.findViewById<TextView>(R.id.tv_expires_value).text.matches(Regex("Expires in [0-3]:\\d\\d")))
        val first = code.text.toString()
        screen.findViewById<View>(R.id.btn_refresh_code).performClick()
        // A refresh must yield a different code that still has the same format.
        waitUntil { code.text != first && code.text.matches(Regex("\\d{3} \\d{3}")) }

        clearAppData()
        // With local data gone, the launch lands on LoginActivity.
        val login = launchApp() as LoginActivity
        // The space is dropped, so the six digits are entered.
        login.findViewById<EditText>(R.id.etCode).setText(code.text.filter { it.isDigit() })
        login.findViewById<View>(R.id.btnLogin).performClick()
        waitUntil { shadowOf(login).peekNextStartedActivity() != null }
        assertTrue(startedBy(login) is MainActivity)
        // The signed-in user has the first Telegram id, so the code restored the same account.
        assertEquals(telegramId, BackendAuthManager.readBootstrap()?.user?.telegramId)
    }

    @Test
    fun theSiteBridgePageIsLoadedOnceAndNotAgainWhenItFinishes() {
        val app = RuntimeEnvironment.getApplication()
        // The HTML posts a form to the backend's /profile. openHtmlBridge starts
        // InternalWebActivity, and that activity is built from the intent it started.
        Utils.openHtmlBridge(app, "<form method=\"post\" action=\"${server.baseUrl}/profile\"></form>")
        val web = Robolectric.buildActivity(InternalWebActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val view = web.findViewById<WebView>(R.id.web_view)
        // From here on the WebView reports each page it loads, as Android's does.
        shadowOf(view).performSuccessfulPageLoadClientCallbacks()
        // Finishing the page makes the client evaluate JavaScript. The callback it passes is
        // captured next.
        shadowOf(view).webViewClient.onPageFinished(view, shadowOf(view).lastLoadedUrl)
        val readPageText = shadowOf(view).lastEvaluatedJavascriptCallback
        // The callback is answered with an empty JavaScript string.
        readPageText.onReceiveValue("\"\"")
        // Work posted by the callback runs before the check below.
        shadowOf(Looper.getMainLooper()).idle()
        // A second load would finish too and read its text again.
        assertSame(readPageText, shadowOf(view).lastEvaluatedJavascriptCallback)
    }

    @Test
    fun theAboutScreenShowsBothVersionsItsLinksAndTheLicences() {
        signInWithTelegram(newTelegramId())
        val about = openFromDrawer(R.id.drawer_about)
        // The version line joins the app version with the native core's library version.
        assertEquals("v2.2.2 (${V2RayNativeManager.getLibVersion()})", about.findViewById<TextView>(R.id.tv_version).text)
        about.findViewById<View>(R.id.layout_privacy_policy).performClick()
        assertEquals(AppConfig.APP_PRIVACY_POLICY, shadowOf(about).nextStartedActivity.dataString)

        about.findViewById<View>(R.id.layout_oss_licenses).performClick()
        // The licences open in an AlertDialog whose content view is a WebView.
        val licences = shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).view as WebView
        assertEquals("file:///android_asset/open_source_licenses.html", shadowOf(licences).lastLoadedUrl)
        // The bundled asset that the WebView loads must exist and not be empty.
        assertTrue(about.assets.open("open_source_licenses.html").use { it.readBytes().isNotEmpty() })
    }
}
