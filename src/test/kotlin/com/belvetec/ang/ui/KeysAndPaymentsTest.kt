/*
 * Tests key selection, the server picker, the renew screen and the profile against TestBackend.
 * The renew screen is tested for keeping a picked key, promo codes, payment in the browser, QR
 * payment on TV and cancelling autorenew. Paid keys are made by posting to the mobile payments API
 * and marking the payment paid on the server. A bootstrap refresh then lets the app see them.
 * Screens hand results to each other through started intents, and the tests deliver these by hand
 * with returnResult while controllers pause and resume them.
 */
package com.belvetec.ang.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.belvetec.ang.AppTest
import com.belvetec.ang.R
import com.belvetec.ang.TestBackend
import com.belvetec.ang.markPaid
import com.belvetec.ang.appCodeForNewAccount
import com.belvetec.ang.auth.BackendAuthManager
import com.belvetec.ang.auth.newTelegramId
import com.belvetec.ang.auth.signInWithTelegram
import com.belvetec.ang.auth.storedAccessToken
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.returnResult
import com.belvetec.ang.startedBy
import com.belvetec.ang.stubPost
import com.belvetec.ang.util.Utils
import com.belvetec.ang.waitUntil
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class KeysAndPaymentsTest : AppTest() {
    /**
     * A getter, so each use reads TestBackend.server at that moment.
     */
    private val server get() = TestBackend.server
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun shortEventStream() {
        server.eventStreamHold = Duration.ofMillis(300)
    }

    /** A key bought with the session's token and paid ([method] "subscription" renews itself), once the app has loaded it: its id. */
    private fun paidKey(planId: Int, method: String = "card"): String {
        val body = JSONObject().put("action", "new").put("method", method).put("plan_id", planId)
        // Posted with the stored session token, as the app itself would.
        val paymentId = stubPost("/api/mobile/payments/create", body, storedAccessToken()).getString("payment_id")
        server.markPaid(paymentId)
        // Refreshes the app's account so the new key is known locally.
        runBlocking { BackendAuthManager.refreshBootstrap() }
        // Returned as a string, the form the app's key ids take.
        return server.state { payments.getValue(paymentId).resultKeyId.toString() }
    }

    /** The main screen once it shows the account's selected key. */
    private fun mainScreen(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { main ->
        waitUntil { BackendAuthManager.getSelectedKeyId()?.let { "#$it " in main.text(R.id.tv_selected_key) } == true }
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The row of a list on screen whose title shows [text], scrolled into view. */
    private fun Activity.row(listId: Int, text: String): View? {
        val list = findViewById<RecyclerView>(listId)
        // Walks adapter positions rather than attached children, so rows off screen are reached.
        // Each position is scrolled to and the looper idled so its holder gets bound.
        return (0 until (list.adapter?.itemCount ?: 0)).firstNotNullOfOrNull { position ->
            list.scrollToPosition(position)
            shadowOf(Looper.getMainLooper()).idle()
            // A position with no holder laid out yields null and is skipped.
            list.findViewHolderForAdapterPosition(position)?.itemView
                ?.takeIf { it.findViewById<TextView>(R.id.tv_title).text.contains(text) }
        }
    }

    /**
     * Formatted with Utils.formatTimestamp so it can be compared with the expiry text on screen.
     */
    private fun expiryOf(keyId: String) = Utils.formatTimestamp(server.state { keys.getValue(keyId.toInt()).expiresAt.toEpochMilli() })

    /** The renew screen the main screen's renew button opens, as its own controller so it can leave and come back. */
    private fun openRenew(main: MainActivity): ActivityController<RenewKeyActivity> {
        main.findViewById<View>(R.id.btn_renew_access).performClick()
        val renew = Robolectric.buildActivity(RenewKeyActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        // Returns only once the plans list has rows.
        waitUntil { renew.get().findViewById<RecyclerView>(R.id.recycler_plans).childCount > 0 }
        return renew
    }

    @Test
    fun anotherKeyPickedIsShownOnMainAndItsServersAreTheVpns() {
        signInWithTelegram(newTelegramId())
        val trial = runBlocking { BackendAuthManager.activateTrial() }.key.id
        val paid = paidKey(3)
        val main = mainScreen()
        // Buying a second key leaves the trial key selected.
        assertTrue("#$trial " in main.text(R.id.tv_selected_key))

        main.findViewById<View>(R.id.card_selected_key).performClick()
        val picker = startedBy(main) as BackendKeyActivity
        waitUntil { picker.row(R.id.recycler_view, "#$paid ") != null }
        picker.row(R.id.recycler_view, "#$paid ")!!.performClick()
        waitUntil { picker.isFinishing }
        returnResult(main, picker)

        assertTrue("#$paid " in main.text(R.id.tv_selected_key))
        val selected = MmkvManager.decodeServerConfig(MmkvManager.selectServer!!)!!
        // The selected server carries the picked key's uuid as its password, so the servers come
        // from that key.
        assertEquals(server.state { keys.getValue(paid.toInt()).uuid }, selected.password)
        assertEquals(selected.remarks, main.text(R.id.tv_selected_server))
    }

    @Test
    fun serverPickerRefreshesFromTheBackendListsAutoServersFirstAndThePickIsWhatMainShows() {
        signInWithTelegram(newTelegramId())
        runBlocking { BackendAuthManager.activateTrial() }
        val main = mainScreen()
        // Every local server is removed, so the picker opens empty.
        MmkvManager.decodeAllServerList().forEach(MmkvManager::removeServer)

        main.findViewById<View>(R.id.card_selected_server).performClick()
        val pickerController = Robolectric.buildActivity(ServerPickerActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        val picker = pickerController.get()
        val list = picker.findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(0, list.adapter!!.itemCount)
        // The refresh menu fetches servers from the backend.
        shadowOf(picker).clickMenuItem(R.id.action_refresh_servers)
        waitUntil { list.adapter!!.itemCount > 0 }
        assertEquals(MmkvManager.decodeAllServerList().size, list.adapter!!.itemCount)

        // A server named "auto" (in any case, or in Russian) heads the list.
        val auto = MmkvManager.decodeAllServerList().last()
        // The last server is renamed to a Cyrillic "auto" name.
        MmkvManager.encodeServerConfig(auto, MmkvManager.decodeServerConfig(auto)!!.copy(remarks = "АВТО NL"))
        // Pausing and resuming makes the picker reload its list.
        pickerController.pause().resume()
        waitUntil { list.childCount > 0 }
        assertEquals("АВТО NL", (list.getChildAt(0).findViewById<TextView>(R.id.tv_title)).text.toString())

        // A server that is neither the current one nor the renamed one.
        val other = MmkvManager.decodeAllServerList().first { it != MmkvManager.selectServer && it != auto }
        val title = MmkvManager.decodeServerConfig(other)!!.remarks
        picker.row(R.id.recycler_view, title)!!.performClick()
        // The picker finishes at once on the tap.
        assertTrue(picker.isFinishing)
        returnResult(main, picker)

        assertEquals(other, MmkvManager.selectServer)
        // The pick is also remembered through BackendAuthManager.
        assertEquals(other, BackendAuthManager.resolveRememberedSelectedServerGuid())
        assertEquals(title, main.text(R.id.tv_selected_server))
    }

    @Test
    fun aKeyPickedOnTheRenewScreenStaysPickedWhenItResumes() {
        signInWithTelegram(newTelegramId())
        runBlocking { BackendAuthManager.activateTrial() }
        val paid = paidKey(3)
        val renewController = openRenew(mainScreen())
        val renew = renewController.get()

        renew.findViewById<View>(R.id.btn_pick_key).performClick()
        val picker = startedBy(renew) as BackendKeyActivity
        // The renew screen is paused while the picker is in front.
        renewController.pause()
        waitUntil { picker.row(R.id.recycler_view, "#$paid ") != null }
        picker.row(R.id.recycler_view, "#$paid ")!!.performClick()
        waitUntil { picker.isFinishing }
        returnResult(renew, picker)
        // The result is delivered before the resume, which must not overwrite the pick.
        renewController.resume()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(paid, BackendAuthManager.getSelectedKeyId())
        assertEquals(BackendAuthManager.getSelectedKey()!!.title, renew.text(R.id.tv_selected_key))
    }

    @Test
    fun renewAppliesAPromoCodeAndRefusesABlankOne() {
        signInWithTelegram(newTelegramId())
        runBlocking { BackendAuthManager.activateTrial() }
        val renew = openRenew(mainScreen()).get()
        val promo = renew.findViewById<EditText>(R.id.input_promo_code)

        promo.setText("   ")
        renew.findViewById<View>(R.id.btn_apply_promo).performClick()
        // A whitespace-only code shows the hint toast.
        assertEquals(app.getString(R.string.brand_renew_promo_hint), ShadowToast.getTextOfLatestToast())

        // The trial key is on "nl": its plans are 199 and 499 roubles; NLHALF halves both.
        promo.setText("nlhalf")
        renew.findViewById<View>(R.id.btn_apply_promo).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.brand_renew_promo_applied) }
        // The code is shown in upper case after it is applied.
        assertEquals("NLHALF", promo.text.toString())
        val prices = renew.findViewById<RecyclerView>(R.id.recycler_plans).children
            .map { it.findViewById<TextView>(R.id.tv_price).text.toString() }.toList()
        // Halved prices: 199 / 2 = 99.50 and 499 / 2 = 249.50, with two decimals, in the first two
        // rows.
        assertEquals(listOf("99.50", "249.50").map { app.getString(R.string.brand_renew_plan_price, it) }, prices.take(2))
    }

    @Test
    fun aPaymentOpensPendingInTheBrowserAndOncePaidMainShowsTheKeyExtended() {
        signInWithTelegram(newTelegramId())
        val trial = runBlocking { BackendAuthManager.activateTrial() }.key.id
        val main = mainScreen()
        val before = expiryOf(trial)
        assertEquals(before, main.text(R.id.tv_subscription_expiry))
        val renewController = openRenew(main)
        val renew = renewController.get()

        renew.findViewById<View>(R.id.btn_open_payment).performClick()
        // Paying starts an ACTION_VIEW intent, which is the browser.
        waitUntil { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val page = shadowOf(app).nextStartedActivity.dataString!!
        // Pausing and stopping stands in for leaving for the browser.
        renewController.pause().stop()
        val payment = server.state { payments.values.single { it.keyId == trial.toInt() } }
        assertEquals("${server.baseUrl}/pay/${payment.id}", page)
        // The payment page is fetched over HTTP from the test server and still reads pending.
        assertTrue("Status: pending" in URL(page).readText())
        assertFalse(server.state { payment.paid })

        server.markPaid(payment.id)
        // Back from the browser: the renew screen reloads the account, and going back the main screen shows it.
        renewController.restart().resume()
        // The default of true keeps the wait going until the flag is stored as false.
        waitUntil { !MmkvManager.decodeSettingsBool("pref_auth_pending_browser_refresh", true) }
        renew.finish()
        // The renew screen is finished and its result handed to main.
        returnResult(main, renew)

        val after = expiryOf(trial)
        assertTrue(after != before)
        assertEquals(after, main.text(R.id.tv_subscription_expiry))
    }

    @Test
    fun onTvThePaymentQrTurnsPaidFromTheEventStreamAndMainShowsTheNotice() {
        // Declaring leanback makes the device a TV, so a QR dialog appears in place of the
        // browser.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        signInWithTelegram(newTelegramId())
        val trial = runBlocking { BackendAuthManager.activateTrial() }.key.id
        val main = mainScreen()
        val renew = openRenew(main).get()

        renew.findViewById<View>(R.id.btn_open_payment).performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val qr = ShadowDialog.getLatestDialog() as AlertDialog
        val status = qr.findViewById<TextView>(R.id.tv_qr_status)!!
        assertEquals(app.getString(R.string.brand_qr_pay_waiting), status.text.toString())
        // Nothing is started on TV.
        assertNull(shadowOf(app).peekNextStartedActivity())
        val payment = server.state { payments.values.single { it.keyId == trial.toInt() } }

        server.markPaid(payment.id)
        // The status turns to paid with no action from the test once the server marks the payment
        // paid.
        waitUntil { status.text.toString() == app.getString(R.string.brand_qr_pay_paid) }
        // The renew screen closes itself after the payment.
        waitUntil { renew.isFinishing }
        returnResult(main, renew)

        assertTrue(main.findViewById<View>(R.id.card_trial_activated_notice).isVisible)
        assertEquals(app.getString(R.string.brand_main_payment_notice), main.text(R.id.tv_trial_activated_notice))
        // The main screen's expiry catches up with the server's new expiry.
        waitUntil { main.text(R.id.tv_subscription_expiry) == expiryOf(trial) }
    }

    @Test
    fun autorenewOfTheSelectedKeyIsCancelled() {
        signInWithTelegram(newTelegramId())
        // Plan 1 bought with "subscription" renews itself, so the key has autorenew.
        val key = paidKey(1, method = "subscription")
        val renew = openRenew(mainScreen()).get()
        val status = renew.findViewById<View>(R.id.layout_autorenew_status)
        assertTrue(status.isVisible)
        assertEquals(app.getString(R.string.brand_renew_autorenew_active), renew.text(R.id.tv_autorenew_status))

        renew.findViewById<View>(R.id.btn_cancel_autorenew).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { !status.isVisible }

        assertEquals(app.getString(R.string.brand_renew_autorenew_cancelled), ShadowToast.getTextOfLatestToast())
        // The server key's autorenewId is cleared.
        assertNull(server.state { keys.getValue(key.toInt()).autorenewId })
    }

    @Test
    fun profileShowsTheAccountAndOpensItsScreens() {
        runBlocking { BackendAuthManager.loginWithCode(appCodeForNewAccount("keys-profile")) }
        val trial = runBlocking { BackendAuthManager.activateTrial() }.key.id
        val main = mainScreen()
        main.findViewById<View>(R.id.drawer_profile).performClick()
        val profile = startedBy(main) as ProfileActivity
        waitUntil { profile.text(R.id.tv_email).isNotEmpty() }

        assertEquals(app.getString(R.string.brand_profile_greeting, "keys-profile"), profile.text(R.id.tv_greeting))
        assertEquals("keys-profile@example.test", profile.text(R.id.tv_email))
        // Only the trial key exists.
        assertEquals("1", profile.text(R.id.tv_keys_count))
        assertTrue("#$trial " in profile.text(R.id.tv_selected_key_hint))
        // Each button is tapped in turn, and the intent it started is kept in the same order.
        val opened = listOf(R.id.btn_buy_key, R.id.btn_profile_settings, R.id.btn_my_keys, R.id.btn_support).map {
            profile.findViewById<View>(it).performClick()
            shadowOf(profile).nextStartedActivity
        }
        assertEquals(
            listOf(RenewKeyActivity::class.java, SettingsActivity::class.java, BackendKeyActivity::class.java, SupportActivity::class.java)
                .map { it.name },
            opened.map { it.component?.className },
        )
        // The buy button opens renew in extend mode.
        assertEquals(RenewKeyActivity.MODE_EXTEND, opened[0].getStringExtra("extra_mode"))
    }
}
