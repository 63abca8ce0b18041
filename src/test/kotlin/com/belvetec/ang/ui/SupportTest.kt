/*
 * Tests the support screens against the test backend: a new ticket with an attachment, replies
 * with and without images, support replies and closure, presence while a thread is open, an
 * attachment that is not a web URL, and the image viewer. Helpers sign in one account per test
 * instance, create its ticket, open it from the drawer's Support list and fake the system image
 * picker by registering a content Uri on the ContentResolver shadow. Assertions read the laid-out
 * message rows and the backend's ticket, waiting where loading is asynchronous.
 */
package com.belvetec.ang.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.belvetec.ang.AppTest
import com.belvetec.ang.R
import com.belvetec.ang.TestBackend
import com.belvetec.ang.auth.BackendAuthManager
import com.belvetec.ang.auth.SupportMessage
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.auth.newTelegramId
import com.belvetec.ang.auth.signInWithTelegram
import com.belvetec.ang.handler.SupportPresenceManager
import com.belvetec.ang.startedBy
import com.belvetec.ang.waitUntil
import java.io.ByteArrayInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class SupportTest : AppTest() {
    /**
     * One id per test instance; ticket() looks the ticket up by this account, so every helper in a
     * test acts on the same user.
     */
    private val telegramId = newTelegramId()
    /**
     * Image bytes used as the readable picker result and as an initial ticket attachment.
     */
    private val png = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=", Base64.DEFAULT)

    /** This test account's ticket on the backend. */
    private fun ticket() = TestBackend.server.state { tickets.values.single { users[it.userId]?.telegramId == telegramId } }

    /** The main screen, then its drawer's Support. */
    private fun openSupport(): SupportActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.drawer_support).performClick()
        return startedBy(main) as SupportActivity
    }

    /** Support from the drawer, then the ticket's row in the list: its thread, loaded. */
    private fun openTicket(subject: String, image: ByteArray? = null): ActivityController<SupportTicketActivity> {
        signInWithTelegram(telegramId)
        // The ticket is created directly through BackendAuthManager with the first message "Hello
        // from <subject>"; a MIME type is sent only when an image is given.
        runBlocking { BackendAuthManager.createSupportTicket(subject, "Hello from $subject", image, "shot.png", image?.let { "image/png" }) }
        val support = openSupport()
        val list = support.findViewById<RecyclerView>(R.id.recycler_tickets)
        // Exactly one row is expected, since this account has just the ticket created above.
        waitUntil { list.childCount == 1 }
        list.getChildAt(0).performClick()
        // The started intent is fed to a new controller, and the helper returns only once the
        // thread shows messages.
        val thread = Robolectric.buildActivity(SupportTicketActivity::class.java, shadowOf(support).nextStartedActivity).setup()
        return thread.also { waitUntil { rows(it.get()).isNotEmpty() } }
    }

    /**
     * Only attached children are read, so this reflects laid-out rows, not every item in the
     * adapter.
     */
    private fun rows(thread: Activity) = thread.findViewById<RecyclerView>(R.id.recycler_messages).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun texts(thread: Activity) = rows(thread).map { it.findViewById<TextView>(R.id.tv_content).text.toString() }

    /** The system picker's answer: a content Uri the app reads through its ContentResolver (whose provider may refuse it). */
    private fun pickImage(from: Activity, readable: Boolean = true) {
        // Readable and refused picks use different Uris so each gets its own supplier on the same
        // resolver.
        val uri = Uri.parse("content://media.test/images/${if (readable) 1 else 2}")
        shadowOf(from.contentResolver).registerInputStreamSupplier(uri) {
            // The refused case throws SecurityException when the stream is opened, as a denying
            // provider would.
            if (readable) ByteArrayInputStream(png) else throw SecurityException("Permission denial")
        }
        val picker = shadowOf(from).nextStartedActivity
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        // Answers the picker the app launched with RESULT_OK and the Uri as the result's data.
        shadowOf(from).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun aNewTicketWithAnImageOpensItsThread() {
        signInWithTelegram(telegramId)
        val support = openSupport()
        support.findViewById<TextView>(R.id.btn_create_ticket).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.et_subject)!!.setText("Cannot connect")
        dialog.findViewById<EditText>(R.id.et_message)!!.setText("It stays on connecting")
        dialog.findViewById<TextView>(R.id.btn_attach)!!.performClick()
        // A refused read shows the failure toast and leaves no preview; the second attach then
        // succeeds and the preview appears.
        pickImage(support, readable = false)
        assertEquals(support.getString(R.string.brand_support_image_read_failed), ShadowToast.getTextOfLatestToast())
        assertFalse(dialog.findViewById<View>(R.id.layout_attachment_preview)!!.isVisible)
        dialog.findViewById<TextView>(R.id.btn_attach)!!.performClick()
        pickImage(support)
        assertTrue(dialog.findViewById<View>(R.id.layout_attachment_preview)!!.isVisible)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        // Submitting goes through the backend, so the test waits until the app has started the new
        // ticket's thread.
        waitUntil { shadowOf(support).peekNextStartedActivity() != null }
        val thread = startedBy(support) as SupportTicketActivity
        waitUntil { texts(thread) == listOf("It stays on connecting") }
        assertEquals("Cannot connect", thread.findViewById<TextView>(R.id.tv_subject).text)
        // The upload comes back from the backend's media URL into the message's row.
        waitUntil { rows(thread).single().findViewById<ImageView>(R.id.iv_attachment).drawable != null }
        // single() also proves the ticket holds exactly one message, and that message carries a
        // media id.
        assertTrue(ticket().messages.single().mediaId != null)
    }

    @Test
    fun aReplyIsSentWithOrWithoutAnImageAndAnEmptyOneIsRefused() {
        val thread = openTicket("Reply test").get()
        val message = thread.findViewById<EditText>(R.id.et_message)
        thread.findViewById<TextView>(R.id.btn_send).performClick()
        // With neither text nor image, the field gets an error and nothing is sent.
        assertEquals(thread.getString(R.string.brand_support_message_or_image_required), message.error)

        message.setText("Still broken")
        thread.findViewById<TextView>(R.id.btn_send).performClick()
        waitUntil { texts(thread) == listOf("Hello from Reply test", "Still broken") }
        // A successful send clears the field.
        assertEquals("", message.text.toString())

        thread.findViewById<TextView>(R.id.btn_attach).performClick()
        pickImage(thread, readable = false)
        assertEquals(thread.getString(R.string.brand_support_image_read_failed), ShadowToast.getTextOfLatestToast())
        thread.findViewById<TextView>(R.id.btn_attach).performClick()
        pickImage(thread)
        thread.findViewById<TextView>(R.id.btn_send).performClick()
        // itemCount counts every message in the adapter, including rows not laid out yet.
        waitUntil { thread.findViewById<RecyclerView>(R.id.recycler_messages).adapter!!.itemCount == 3 }
        waitUntil { rows(thread).last().findViewById<ImageView>(R.id.iv_attachment).drawable != null }
        assertEquals(3, ticket().messages.size)
    }

    @Test
    fun theOpenThreadShowsSupportRepliesAndClosureAndHoldsPresence() {
        val controller = openTicket("Poll test")
        val thread = controller.get()
        val ticket = ticket()
        // While the thread is open, pushes for its ticket are suppressed.
        assertTrue(SupportPresenceManager.shouldSuppressPush(ticket.id))

        TestBackend.server.addSupportReply(ticket.id, "We are on it")
        waitUntil { texts(thread) == listOf("Hello from Poll test", "We are on it") }
        // The status changes on the backend only; the open thread must pick it up, hide the
        // composer and show the closed card.
        TestBackend.server.state { ticket.status = "closed" }
        waitUntil { thread.findViewById<View>(R.id.card_closed_state).isVisible }
        assertFalse(thread.findViewById<View>(R.id.card_composer).isVisible)

        thread.findViewById<TextView>(R.id.btn_new_ticket_closed).performClick()
        assertTrue(thread.isFinishing)
        assertEquals(SupportActivity::class.java.name, shadowOf(thread).nextStartedActivity.component?.className)
        // After pause and stop the thread no longer holds presence, so pushes for the ticket are
        // allowed again.
        controller.pause().stop()
        assertFalse(SupportPresenceManager.shouldSuppressPush(ticket.id))
    }

    @Test
    fun anAttachmentOnTheDeviceInsteadOfTheWebLeavesItsImageEmpty() {
        val thread = openTicket("Local image").get()
        val adapter = SupportMessageAdapter()
        val row = adapter.onCreateViewHolder(FrameLayout(thread), 0)
        // The attachment is a content Uri rather than a web URL, so loading it has to fail.
        row.bind(SupportMessage(1, "user", "", null, "content://media.test/images/1"))
        // The download runs on its own; no crash of the app may come of it.
        val scope = SupportMessageAdapter::class.java.getDeclaredField("scope").apply { isAccessible = true }.get(adapter) as CoroutineScope
        runBlocking { scope.coroutineContext.job.children.toList().joinAll() }
        // No pending crash report means the failed load did not crash the app.
        assertEquals("", MmkvManager.decodeSettingsString("pref_client_crash_pending_report").orEmpty())
        assertNull(row.binding.ivAttachment.drawable)
    }

    @Test
    fun tappingAnImageOpensTheViewer() {
        // Here the ticket is created with png attached, so its single row shows an image to tap.
        val thread = openTicket("Viewer test", png).get()
        val image = rows(thread).single().findViewById<ImageView>(R.id.iv_attachment)
        image.performClick()
        val viewer = startedBy(thread) as SupportImageViewerActivity
        val full = viewer.findViewById<ImageView>(R.id.iv_image)
        // The media URL answers only the session's headers.
        waitUntil { full.drawable != null }
    }
}
