/*
 * Drives push handling under Robolectric. deliver finds the app's FCM service through its
 * MESSAGING_EVENT filter and feeds it intents shaped like Google Play services' own. tap sends a
 * notification's content intent and sets up the activity that intent starts. Tests cover token
 * registration, support-reply notifications and their taps, suppression while a ticket's thread is
 * open, payment pushes refreshing the main screen, and signing in before reaching a ticket.
 * Accounts come from signInWithTelegram or registerAccount on the shared stub backend. An open
 * thread is kept per process, so @After resets it for the next test.
 */
package com.belvetec.ang.service

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import com.belvetec.ang.AppTest
import com.belvetec.ang.R
import com.belvetec.ang.TestBackend
import com.belvetec.ang.markPaid
import com.belvetec.ang.auth.BackendAuthManager
import com.belvetec.ang.auth.newTelegramId
import com.belvetec.ang.auth.signInWithTelegram
import com.belvetec.ang.handler.PendingPushNavigation
import com.belvetec.ang.handler.PushNavigationManager
import com.belvetec.ang.handler.SupportPresenceManager
import com.belvetec.ang.launchApp
import com.belvetec.ang.registerAccount
import com.belvetec.ang.startedBy
import com.belvetec.ang.stubPost
import com.belvetec.ang.ui.LoginActivity
import com.belvetec.ang.ui.MainActivity
import com.belvetec.ang.ui.SupportTicketActivity
import com.belvetec.ang.util.Utils
import com.belvetec.ang.waitUntil
import com.google.firebase.messaging.FirebaseMessagingService
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class PushTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val notificationManager get() = app.getSystemService(NotificationManager::class.java)
    private val notifications get() = shadowOf(notificationManager).allNotifications

    /** The threads a test opened stay started; which one is open is kept per process, and the next test's app is a new one. */
    @After
    fun leaveTheOpenThread() = SupportPresenceManager.markTicketOpened(0)

    /** Hands [intent] to the app's messaging service as FCM does: the package's MESSAGING_EVENT service. */
    private fun deliver(intent: Intent) {
        // The !! fails the test if the manifest declares no service for that action in this
        // package.
        val info = app.packageManager.resolveService(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(info.serviceInfo.name) as Class<FirebaseMessagingService>
        // create() runs onCreate. handleIntent routes the intent by its action to the service's
        // message or token handling.
        Robolectric.buildService(type).create().get().handleIntent(intent)
        // Time passes between two pushes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /** A data message of the push server for [ticketId]'s new reply, as Google's services pass it on. */
    private fun pushSupportReply(ticketId: Int, body: String) = deliver(
        Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("event_type", "support_reply")
            .putExtra("deeplink_target", "support_ticket").putExtra("ticket_id", "$ticketId")
            .putExtra("title", "Support").putExtra("body", body)
    )

    /** Taps [notification]: its intent starts as Android starts it; the screen it opens, set up. */
    private fun tap(notification: Notification): Activity {
        // The pending intent's send is recorded by Robolectric, and nextStartedActivity takes the
        // recorded start.
        notification.contentIntent.send()
        val intent = shadowOf(app).nextStartedActivity
        // The class comes from the intent's component, so one helper opens whichever screen the
        // notification targets.
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
    }

    /**
     * The created ticket's id is what the ticket_id push extra and the stub's reply use.
     */
    private fun newTicket(subject: String) = runBlocking { BackendAuthManager.createSupportTicket(subject, "Hello") }.ticket.id

    private fun subjectOf(thread: SupportTicketActivity) = thread.findViewById<TextView>(R.id.tv_subject).text.toString()

    @Test
    fun aSignedInStartRegistersThePushTokenIssuedToTheApp() {
        signInWithTelegram(newTelegramId())
        // The web user id from the trial bootstrap is the key the stub files push tokens under.
        val userId = runBlocking { BackendAuthManager.activateTrial() }.bootstrap.user!!.webUserId!!
        assertTrue(startedBy(launchApp()) is MainActivity)
        // Tagging the token with the user id gives a value no other test registers.
        deliver(Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "fcm-token-$userId"))
        // Registration with the backend happens asynchronously, so the stub is polled.
        waitUntil { "fcm-token-$userId" in TestBackend.server.pushTokens(userId) }
    }

    @Test
    fun aSupportReplyPostsANotificationWhoseTapOpensThatTicketsThread() {
        signInWithTelegram(newTelegramId())
        val first = newTicket("Push first")
        val second = newTicket("Push second")
        // Each reply is added to the stub before its push, so the opened thread can load it.
        TestBackend.server.addSupportReply(first, "First answer")
        pushSupportReply(first, "First answer")
        TestBackend.server.addSupportReply(second, "Second answer")
        pushSupportReply(second, "Second answer")

        // Replies to two tickets give two notifications, not one replaced by the other.
        assertEquals(2, notifications.size)
        val older = notifications.single { shadowOf(it).contentText == "First answer" }
        assertEquals(R.drawable.ic_lock_24dp, older.smallIcon.resId)
        assertNotNull(notificationManager.getNotificationChannel(older.channelId))
        // Tapping the older notification must open its own ticket, not the latest one.
        val thread = startedBy(tap(older)) as SupportTicketActivity
        // The subject loads from the backend after the screen is set up.
        waitUntil { subjectOf(thread) == "Push first" }
    }

    @Test
    fun theSameReplyWhileItsThreadIsOpenPostsNothingAndIsKeptForLater() {
        signInWithTelegram(newTelegramId())
        val ticket = newTicket("Push open")
        // Setting up the thread marks this ticket as the open one.
        Robolectric.buildActivity(SupportTicketActivity::class.java, SupportTicketActivity.newIntent(app, ticket)).setup()
        TestBackend.server.addSupportReply(ticket, "Answer")
        pushSupportReply(ticket, "Answer")

        assertTrue(notifications.isEmpty())
        // The push is kept as a pending navigation, and consuming it returns the ticket's target
        // and event.
        assertEquals(PendingPushNavigation("support_ticket", "support_reply", ticket), PushNavigationManager.consumePendingNavigation())
    }

    @Test
    fun aPaymentPushMakesTheMainScreenShowTheRefreshedAccess() {
        signInWithTelegram(newTelegramId())
        val key = runBlocking { BackendAuthManager.activateTrial() }.key
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val expiry = main.findViewById<TextView>(R.id.tv_subscription_expiry)
        // The first expiry shown is the trial key's.
        waitUntil { expiry.text == Utils.formatTimestamp(key.expireAtEpochMillis!!) }
        // A card payment for plan 1 extends the trial key. markPaid makes the stub treat it as
        // paid and move the key's expiry.
        val payment = runBlocking { BackendAuthManager.createPayment("extend", "card", planId = 1, keyId = key.id.toInt()) }.paymentId!!
        TestBackend.server.markPaid(payment)
        // The new expiry is read straight from the stub's key state.
        val paidUntil = TestBackend.server.state { keys.getValue(key.id.toInt()).expiresAt.toEpochMilli() }

        deliver(
            Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("event_type", "payment_success")
                .putExtra("payment_id", payment).putExtra("title", "Payment").putExtra("body", "Payment received")
        )
        // Only the push tells the running main screen to refresh and show the paid-until time.
        waitUntil { expiry.text == Utils.formatTimestamp(paidUntil) }
    }

    @Test
    fun aTapWhileSignedOutGoesThroughSignInToTheTicket() {
        // registerAccount gets a token without signing the app in, so the app stays signed out.
        val token = registerAccount("push-signed-out")
        val ticket = stubPost("/api/mobile/support/tickets", JSONObject().put("subject", "Push signed out").put("message", "Hello"), token)
            .getJSONObject("ticket").getInt("ticket_id")
        TestBackend.server.addSupportReply(ticket, "Answer")
        pushSupportReply(ticket, "Answer")

        // With no session, tapping the notification leads to the login screen instead of the
        // thread.
        val login = startedBy(tap(notifications.single())) as LoginActivity
        // The login code comes from the same account's app-code endpoint.
        login.findViewById<EditText>(R.id.etCode).setText(stubPost("/api/mobile/auth/app-code", token = token).getString("code"))
        login.findViewById<TextView>(R.id.btnLogin).performClick()
        // Login finishes asynchronously, so the test waits until the screen starts the next
        // activity.
        waitUntil { shadowOf(login).peekNextStartedActivity() != null }
        val thread = startedBy(startedBy(login)!!) as SupportTicketActivity
        waitUntil { subjectOf(thread) == "Push signed out" }
    }
}
