/*
 * Covers the main screen's drawer, the review prompt, the language setting and the key-expiry
 * warning against the test backend. Each test signs in a fresh account, changes backend data
 * through server.state, launches the app with launchApp and follows the activity each step started
 * with startedBy. Where results arrive asynchronously, waitUntil holds the test until the screen
 * or backend shows them.
 */
package com.belvetec.ang.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.allViews
import androidx.core.view.isVisible
import com.belvetec.ang.AppTest
import com.belvetec.ang.R
import com.belvetec.ang.TestBackend.server
import com.belvetec.ang.markPaid
import com.belvetec.ang.auth.BackendAuthManager
import com.belvetec.ang.auth.newTelegramId
import com.belvetec.ang.auth.signInWithTelegram
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.launchApp
import com.belvetec.ang.openFromDrawer
import com.belvetec.ang.startedBy
import com.belvetec.ang.util.Utils
import com.belvetec.ang.waitUntil
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class MainScreenTest : AppTest() {

    /**
     * Reads each adapter entry's text in order, so a dialog's choices compare as a list of
     * strings.
     */
    private fun AlertDialog.items() = (0 until listView.adapter.count).map { listView.adapter.getItem(it).toString() }

    @Test
    fun everyDrawerItemOpensItsScreen() {
        signInWithTelegram(newTelegramId())
        runBlocking { BackendAuthManager.activateTrial() }
        val main = startedBy(launchApp()) as MainActivity
        // Each drawer id is clicked on the same main activity, and the activity it started must be
        // exactly the mapped screen class.
        mapOf(
            R.id.drawer_about to AboutActivity::class.java, R.id.drawer_app_code to AppCodeActivity::class.java,
            R.id.drawer_bonus to BonusActivity::class.java, R.id.drawer_download to DownloadActivity::class.java,
            R.id.drawer_profile to ProfileActivity::class.java, R.id.drawer_referral to ReferralProgramActivity::class.java,
            R.id.drawer_settings to SettingsActivity::class.java, R.id.drawer_support to SupportActivity::class.java,
            R.id.drawer_wheel to WheelActivity::class.java,
        ).forEach { (item, screen) ->
            main.findViewById<View>(item).performClick()
            assertEquals(screen, startedBy(main)?.javaClass)
        }
        // The language entry opens a dialog instead of a screen; its choices are the system
        // default, then English and Russian.
        main.findViewById<View>(R.id.drawer_language).performClick()
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(listOf(main.getString(R.string.brand_settings_system), "English", "Русский"), picker.items())
    }

    @Test
    fun aPaidAccountIsAskedForAReviewOnceAndNotAgainOnTheNextStart() {
        val telegramId = newTelegramId()
        signInWithTelegram(telegramId)
        // The payment is marked paid on the backend only, so the account gains a paid key the app
        // has not yet stored.
        server.markPaid(runBlocking { BackendAuthManager.createPayment("new", "card", planId = 1) }.paymentId!!)
        // The paid key isn't in the stored account yet: the launcher restores it from the backend first.
        val login = launchApp()
        // The launcher waits on the backend before starting anything, so the test waits for the
        // start before taking it as MainActivity.
        waitUntil { shadowOf(login).peekNextStartedActivity() != null }
        startedBy(login) as MainActivity
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btn_review_now)?.isShown == true }
        val prompt = ShadowDialog.getLatestDialog()
        // The backend records it shown, and so does the account the app keeps for its next start.
        waitUntil { server.state { users.values.single { it.telegramId == telegramId }.reviewShown } }
        waitUntil { BackendAuthManager.readBootstrap()?.reviewPrompt?.alreadyShown == true }
        // Choosing later closes the prompt; after the next launch this same closed dialog must
        // still be the latest, so no new prompt was shown.
        prompt.findViewById<View>(R.id.btn_review_later).performClick()

        val next = startedBy(launchApp()) as MainActivity
        // A filled selected-key text means the second main screen has loaded its account, the
        // point where a prompt would appear.
        waitUntil { next.findViewById<TextView>(R.id.tv_selected_key).text.isNotEmpty() }
        assertSame(prompt, ShadowDialog.getLatestDialog())
        assertFalse(prompt.isShowing)
    }

    @Test
    fun russianPickedInSettingsIsTheAppsLanguage() {
        signInWithTelegram(newTelegramId())
        val settings = openFromDrawer(R.id.drawer_settings)
        settings.window.decorView.allViews
            .first { it is TextView && it.text == settings.getString(R.string.brand_settings_language) }.performClick()
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        // The row is chosen by the index of its text in items, and idling the looper lets the
        // locale change take effect.
        picker.listView.performItemClick(null, picker.items().indexOf("Русский"), 0)
        shadowOf(settings.mainLooper).idle()

        assertEquals("ru", SettingsManager.getLocale().language)
        // The screen starts again to take it, as does every screen opened after.
        assertTrue(settings.isDestroyed && settings.isChangingConfigurations)
        val main = startedBy(launchApp())!!
        assertEquals("ru", main.resources.configuration.locales[0].language)
        assertEquals("Нажмите, чтобы подключиться", main.findViewById<TextView>(R.id.tv_connect_hint).text.toString())
        val wheelLabel = main.findViewById<ViewGroup>(R.id.drawer_wheel).getChildAt(0) as TextView
        assertEquals("Колесо фортуны", wheelLabel.text.toString())
    }

    @Test
    fun aKeyEndingWithinThreeDaysOrEndedIsWarnedOfAndRenewedFromTheWarning() {
        signInWithTelegram(newTelegramId())
        val keyId = runBlocking { BackendAuthManager.activateTrial() }.key.id
        // endsIn sets the trial key's expiry on the backend to now plus the duration and returns
        // that instant; a negative duration puts it in the past.
        fun endsIn(duration: Duration) = server.state { (Instant.now() + duration).also { keys.getValue(keyId.toInt()).expiresAt = it } }
        fun MainActivity.warning() = findViewById<TextView>(R.id.tv_subscription_warning_title).text.toString()

        // Four days out gets no warning: the expiry date shows, formatted, while the warning card
        // stays hidden.
        val later = endsIn(Duration.ofDays(4))
        val calm = startedBy(launchApp()) as MainActivity
        waitUntil { calm.findViewById<TextView>(R.id.tv_subscription_expiry).text == Utils.formatTimestamp(later.toEpochMilli()) }
        assertFalse(calm.findViewById<View>(R.id.card_subscription_warning).isVisible)

        // Two days out shows the expiring title, and its renew button opens RenewKeyActivity in
        // extend mode for this same key id.
        endsIn(Duration.ofDays(2))
        val main = startedBy(launchApp()) as MainActivity
        waitUntil { main.findViewById<View>(R.id.card_subscription_warning).isVisible }
        assertEquals(main.getString(R.string.brand_main_expiring_title), main.warning())
        main.findViewById<View>(R.id.btn_subscription_warning_renew).performClick()
        val renew = shadowOf(main).nextStartedActivity
        assertEquals(RenewKeyActivity::class.java.name, renew.component?.className)
        assertEquals(RenewKeyActivity.MODE_EXTEND, renew.getStringExtra("extra_mode"))
        assertEquals(keyId, renew.getStringExtra("extra_key_id"))

        // One minute in the past counts as ended, so the expired title shows and free renewal
        // leads to FreeVpnGuideActivity.
        endsIn(Duration.ofMinutes(-1))
        val next = startedBy(launchApp()) as MainActivity
        waitUntil { next.warning() == next.getString(R.string.brand_main_expired_title) }
        next.findViewById<View>(R.id.btn_free_renew).performClick()
        assertTrue(startedBy(next) is FreeVpnGuideActivity)
    }
}
