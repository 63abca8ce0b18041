/*
 * Tests the bonus screen, rewarded ads and the fortune wheel against TestBackend. The bonus screen
 * buys a key, extends a picked key and refuses amounts above the balance. A rewarded ad is
 * credited, and AppodealManager retries when a loaded ad fails to show. The wheel runs with a
 * fixed server roll. Balances are set and read through server.state, and private SDK and manager
 * fields are reached by reflection.
 */
package com.belvetec.ang.ui

import android.app.Activity
import android.content.ClipboardManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.belvetec.ang.AppTest
import com.belvetec.ang.R
import com.belvetec.ang.TestBackend.server
import com.belvetec.ang.appCodeForNewAccount
import com.belvetec.ang.auth.BackendAuthManager
import com.belvetec.ang.auth.newTelegramId
import com.belvetec.ang.auth.signInWithTelegram
import com.belvetec.ang.handler.AppodealManager
import com.belvetec.ang.handler.AppodealRewardCallbacks
import com.appodeal.ads.Appodeal
import com.appodeal.ads.RewardedVideoCallbacks
import com.belvetec.ang.openFromDrawer
import com.belvetec.ang.returnResult
import com.belvetec.ang.startedBy
import com.belvetec.ang.waitUntil
import java.time.Duration
import java.time.Instant
import java.util.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class BonusAndWheelTest : AppTest() {
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Fills in the amount and taps spend. The result comes later, so callers wait on the balance
     * text.
     */
    private fun BonusActivity.spend(amount: Int) {
        findViewById<EditText>(R.id.et_bonus_amount).setText("$amount")
        click(R.id.btn_spend_bonus)
    }

    @Test
    fun bonusBuysANewKeyAndExtendsTheKeyPickedButNotBeyondTheBalance() {
        val telegramId = newTelegramId()
        signInWithTelegram(telegramId)
        val user = server.state { users.values.single { it.telegramId == telegramId } }
        // A balance this size has no one app path: it is given on the server.
        server.state { user.bonusBalance = 50.0 }
        val bonus = openFromDrawer(R.id.drawer_bonus) as BonusActivity
        // A whole balance is shown without decimals.
        waitUntil { bonus.text(R.id.tv_bonus_balance) == "50 BONUS" }

        bonus.click(R.id.btn_mode_new)
        bonus.spend(20)
        waitUntil { bonus.text(R.id.tv_bonus_balance) == "30 BONUS" }
        // The toast carries 2 and 20. The bought key lasts about 48 hours, as checked below.
        assertEquals(bonus.getString(R.string.brand_bonus_spent_success, 2, 20), ShadowToast.getTextOfLatestToast())
        // Destructured in the server map's order: the trial key, then the bought one. Each entry
        // is id to expiry.
        val (trial, bought) = server.state { keys.values.filter { it.userId == user.id }.map { it.id to it.expiresAt } }
        // More than 47 hours leaves slack for the time already elapsed against a two-day key.
        assertTrue(Duration.between(Instant.now(), bought.second) > Duration.ofHours(47))

        bonus.click(R.id.btn_mode_extend)
        bonus.click(R.id.btn_pick_key)
        val picker = startedBy(bonus) as BackendKeyActivity
        val list = picker.findViewById<RecyclerView>(R.id.recycler_view)
        // Both keys are listed: the trial and the bought one.
        waitUntil { list.childCount == 2 }
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { row -> row.findViewById<TextView>(R.id.tv_title).text.contains("#${bought.first}") }
            .findViewById<View>(R.id.card_root).performClick()
        waitUntil { picker.isFinishing }
        // Hands the picker's result back to the bonus screen.
        returnResult(bonus, picker)
        assertTrue("#${bought.first}" in bonus.text(R.id.tv_selected_key))
        bonus.spend(10)
        waitUntil { bonus.text(R.id.tv_bonus_balance) == "20 BONUS" }
        server.state {
            // Ten bonus extended the picked key by exactly one day.
            assertEquals(bought.second + Duration.ofDays(1), keys.getValue(bought.first).expiresAt)
            // The other key is unchanged.
            assertEquals(trial.second, keys.getValue(trial.first).expiresAt)
        }

        bonus.spend(30)
        waitUntil { bonus.text(R.id.tv_bonus_status) == bonus.getString(R.string.brand_bonus_insufficient) }
        // Spending 30 from a balance of 20 is refused, and the server balance stays at 20.
        assertEquals(20.0, server.state { user.bonusBalance }, 0.0)
    }

    @Test
    fun aRewardedAdWatchedToTheEndIsCreditedAndShown() {
        // An account without Telegram: its bonus goes through the mobile bonus API.
        runBlocking { BackendAuthManager.loginWithCode(appCodeForNewAccount("bonus-ad-viewer")) }
        val bonus = openFromDrawer(R.id.drawer_bonus) as BonusActivity
        waitUntil { bonus.text(R.id.tv_bonus_balance) == "0 BONUS" }

        bonus.click(R.id.btn_earn_bonus)
        // The balance goes from 0 to 1 on screen and, as checked next, on the server.
        waitUntil { bonus.text(R.id.tv_bonus_balance) == "1 BONUS" }
        assertEquals(1.0, server.state { users.values.single { it.username == "bonus-ad-viewer" }.bonusBalance }, 0.0)
    }

    @Test
    fun anAdWhoseShowFailsWithinTheWaitIsHandedToTheScreenAsLoadedAgain() {
        runBlocking { BackendAuthManager.loginWithCode(appCodeForNewAccount("bonus-ad-retry")) }
        val bonus = openFromDrawer(R.id.drawer_bonus) as BonusActivity
        // No ad cached yet, so the request waits for one to load (the SDK's state).
        Appodeal::class.java.getDeclaredField("loaded").apply { isAccessible = true }.setBoolean(null, false)
        // Counts how often the screen is told that an ad is loaded.
        var loaded = 0
        AppodealManager.showAd(bonus, "w1", object : AppodealRewardCallbacks {
            override fun onAdLoaded() { loaded++ }
            override fun onAdFailedToLoad() = Unit
            override fun onAdClosed() = Unit
            override fun onRewarded() = Unit
        })
        waitUntil { loaded == 1 }
        // The SDK can't play the ad it loaded: the manager tries again, and the screen is to show it then.
        val sdkCallbacks = AppodealManager::class.java.getDeclaredField("rewardedCallbacks").apply { isAccessible = true }
        (sdkCallbacks.get(null) as RewardedVideoCallbacks).onRewardedVideoShowFailed()
        // The retry reports a load a second time.
        waitUntil { loaded == 2 }
        // Cancels the pending request so it does not outlast the test.
        AppodealManager.cancelAdRequest()
    }

    @Test
    fun theWheelLandsOnItsPrizeThenCoolsDownAndListsTheSpin() {
        val telegramId = newTelegramId()
        signInWithTelegram(telegramId)
        // The roll that lands on the seed's promo segment (the third of six).
        server.random = object : Random() { override fun nextInt(bound: Int) = 5 }
        // The finally block puts back an ordinary Random, so later tests roll normally even if a
        // wait fails.
        val wheel = try {
            (openFromDrawer(R.id.drawer_wheel) as WheelActivity).also { wheel ->
                // The button reads "Spin" before the status has come too, when a tap does nothing: tap until it turns.
                waitUntil { wheel.click(R.id.btn_spin); wheel.text(R.id.btn_spin) == wheel.getString(R.string.brand_wheel_opening) }
                // The pending prize card appears once the spin has landed.
                waitUntil { wheel.findViewById<View>(R.id.card_pending_prize).isVisible }
            }
        } finally {
            server.random = Random()
        }
        val code = server.state { users.values.single { it.telegramId == telegramId }.spins.single().prize["promo_code"] }
        // The dial stops at 240° for this roll, within half a degree.
        assertEquals(240f, wheel.findViewById<WheelDialView>(R.id.wheel_dial).rotationDegrees, 0.5f)
        assertEquals(wheel.getString(R.string.brand_wheel_result_promo, 15), wheel.text(R.id.tv_prize_description))
        // The code on screen is the promo_code of the server's single recorded spin.
        assertEquals(code, wheel.text(R.id.tv_promo_code))
        wheel.click(R.id.btn_copy_code)
        val clipboard = wheel.getSystemService(ClipboardManager::class.java)
        assertEquals(code, clipboard.primaryClip!!.getItemAt(0).text)

        // Formatting with an empty time gives the fixed text of the cooldown label to search for,
        // whatever time is left.
        val cooldown = wheel.getString(R.string.brand_wheel_available_in, "")
        waitUntil { cooldown in wheel.text(R.id.btn_spin) }
        wheel.click(R.id.btn_spin)
        assertTrue(cooldown in wheel.text(R.id.btn_spin))
        // A tap during the cooldown keeps the label and records no second spin.
        assertEquals(1, server.state { users.values.single { it.telegramId == telegramId }.spins.size })

        wheel.click(R.id.card_history)
        val history = startedBy(wheel) as WheelHistoryActivity
        val rows = history.findViewById<ViewGroup>(R.id.layout_history_rows)
        // The history lists the single spin.
        waitUntil { rows.childCount == 1 }
        assertEquals(wheel.getString(R.string.brand_wheel_result_promo, 15), rows.getChildAt(0).findViewById<TextView>(R.id.tv_entry_description).text)
    }
}
