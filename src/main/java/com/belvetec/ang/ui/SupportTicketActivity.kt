package com.belvetec.ang.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.belvetec.ang.R
import com.belvetec.ang.auth.BackendAuthManager
import com.belvetec.ang.auth.SupportThread
import com.belvetec.ang.databinding.ActivitySupportTicketBinding
import com.belvetec.ang.extension.toastError
import com.belvetec.ang.handler.SupportPresenceManager
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Shows one support ticket's thread, polls it while the screen is visible, and sends text and
 * optional image replies.
 */
class SupportTicketActivity : BaseActivity() {

    /**
     * Holds a picked image already read fully into memory, so a send uploads bytes loaded at pick
     * time; the uri is kept only for the preview.
     */
    private data class SupportImageDraft(
        val uri: Uri,
        val bytes: ByteArray,
        val fileName: String,
        val mimeType: String,
    )

    private val binding by lazy { ActivitySupportTicketBinding.inflate(layoutInflater) }
    /**
     * Tapping an image inside a message opens the viewer with that image's URL.
     */
    private val adapter by lazy {
        SupportMessageAdapter { imageUrl ->
            startActivity(SupportImageViewerActivity.newIntent(this, imageUrl))
        }
    }
    /**
     * Defaults to 0 when the extra is absent; loadThread treats 0 or below as invalid and closes
     * the screen.
     */
    private val ticketId: Int by lazy { intent.getIntExtra(EXTRA_TICKET_ID, 0) }

    /**
     * The polling coroutine; it is replaced in onStart and cancelled in onStop, so no fetch runs
     * while the screen is stopped.
     */
    private var refreshJob: Job? = null
    /**
     * False until the first successful fetch or send; it decides whether the spinner and error
     * toasts appear, so later background polls stay silent.
     */
    private var hasLoadedOnce = false
    /**
     * Visible message count at the last bind, compared on each bind to decide whether to scroll to
     * the end.
     */
    private var lastRenderedMessageCount = 0
    private var selectedImage: SupportImageDraft? = null

    /**
     * A null uri means the picker was dismissed, and any current attachment is kept; so does an
     * image that can't be read, which is reported.
     */
    private val imagePicker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            selectedImage = runCatching { buildImageDraft(uri) }.getOrElse {
                toastError(getString(R.string.brand_support_image_read_failed))
                return@registerForActivityResult
            }
            renderAttachmentPreview()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewWithToolbar(
            binding.root,
            showHomeAsUp = true,
            title = getString(R.string.brand_support_thread_title)
        )

        // stackFromEnd keeps a short thread anchored to the bottom, chat style.
        binding.recyclerMessages.layoutManager = LinearLayoutManager(this).apply {
            stackFromEnd = true
        }
        binding.recyclerMessages.adapter = adapter

        binding.btnSend.setOnClickListener { sendMessage() }
        binding.btnAttach.setOnClickListener { imagePicker.launch("image/*") }
        binding.btnRemoveAttachment.setOnClickListener {
            selectedImage = null
            renderAttachmentPreview()
        }
        // A closed ticket takes no replies, so this opens the screen for a new ticket and finishes
        // this one so Back does not return here.
        binding.btnNewTicketClosed.setOnClickListener {
            startActivity(Intent(this, com.belvetec.ang.ui.SupportActivity::class.java))
            finish()
        }

        renderAttachmentPreview()
    }

    override fun onStart() {
        super.onStart()
        // Presence is set on start and cleared on stop, so it follows the same visibility as the
        // refresh loop.
        SupportPresenceManager.markTicketOpened(ticketId)
        startAutoRefresh()
    }

    override fun onStop() {
        refreshJob?.cancel()
        refreshJob = null
        SupportPresenceManager.clearTicket(ticketId)
        super.onStop()
    }

    override fun onDestroy() {
        // Attachment downloads still running stop with the screen.
        adapter.release()
        super.onDestroy()
    }

    private fun startAutoRefresh() {
        // Cancels any earlier loop so two pollers never run at once.
        refreshJob?.cancel()
        refreshJob = lifecycleScope.launch {
            // delay is a suspension point that also notices cancellation, so the loop stops
            // promptly when refreshJob or the lifecycle scope is cancelled.
            while (isActive) {
                loadThread()
                delay(4_000)
            }
        }
    }

    private suspend fun loadThread() {
        if (ticketId <= 0) {
            finish()
            return
        }

        // Captured before the fetch so the spinner shown here is the one hidden afterwards, even
        // if a send sets hasLoadedOnce while this call is suspended.
        val shouldShowLoading = hasLoadedOnce.not()
        if (shouldShowLoading) {
            showLoading()
        }

        runCatching { BackendAuthManager.fetchSupportThread(ticketId) }
            .onSuccess { thread ->
                if (shouldShowLoading) {
                    hideLoading()
                }
                bindThread(thread)
                hasLoadedOnce = true
            }
            .onFailure { throwable ->
                if (shouldShowLoading) {
                    hideLoading()
                }
                // After the first success, failed polls are ignored and the last shown thread
                // stays on screen. A fetch cancelled by onStop is no failure to report.
                if (hasLoadedOnce.not() && throwable !is CancellationException) {
                    toastError(throwable.message ?: getString(R.string.toast_failure))
                }
            }
    }

    private fun bindThread(thread: SupportThread) {
        val ticket = thread.ticket
        // Any status other than "open", ignoring case, is treated as closed.
        val isOpen = ticket.status.equals("open", ignoreCase = true)

        binding.tvSubject.text = ticket.subject
        binding.tvStatus.text = getString(
            if (isOpen) R.string.brand_support_status_open else R.string.brand_support_status_closed
        )
        binding.tvStatus.background = ContextCompat.getDrawable(
            this,
            if (isOpen) R.drawable.bg_support_status_open else R.drawable.bg_support_status_closed
        )
        binding.tvStatus.setTextColor(
            ContextCompat.getColor(
                this,
                if (isOpen) R.color.brand_success else R.color.brand_text_muted
            )
        )

        // Messages whose sender is "note" are never shown; the count and scroll target use only
        // this filtered list.
        val visibleMessages = thread.messages.filterNot { it.sender.equals("note", ignoreCase = true) }
        // Example: the last bind showed 5 messages and a poll returns 6, so it scrolls; a poll
        // returning 5 again leaves the user's scroll position alone.
        val shouldScroll = hasLoadedOnce.not() || visibleMessages.size != lastRenderedMessageCount
        lastRenderedMessageCount = visibleMessages.size

        adapter.submit(visibleMessages)
        binding.tvEmptyMessages.isVisible = visibleMessages.isEmpty()

        binding.cardComposer.isVisible = isOpen
        binding.cardClosedState.isVisible = isOpen.not()
        binding.etMessage.isEnabled = isOpen
        binding.btnSend.isEnabled = isOpen
        binding.btnAttach.isEnabled = isOpen
        binding.btnRemoveAttachment.isEnabled = isOpen
        // Drops a pending image once the ticket closes, since it can no longer be sent.
        if (isOpen.not()) {
            selectedImage = null
            renderAttachmentPreview()
        }

        if (visibleMessages.isNotEmpty() && shouldScroll) {
            // Posted so the scroll runs after the adapter has laid out the new list.
            binding.recyclerMessages.post {
                binding.recyclerMessages.scrollToPosition(visibleMessages.lastIndex)
            }
        }
    }

    private fun sendMessage() {
        // Trimmed, so whitespace-only text counts as empty; a send needs text, an image, or both.
        val message = binding.etMessage.text?.toString()?.trim().orEmpty()
        val image = selectedImage
        if (message.isBlank() && image == null) {
            binding.etMessage.error = getString(R.string.brand_support_message_or_image_required)
            return
        }
        binding.etMessage.error = null
        showLoading()

        lifecycleScope.launch {
            runCatching {
                BackendAuthManager.sendSupportMessage(
                    ticketId = ticketId,
                    message = message,
                    imageBytes = image?.bytes,
                    imageFileName = image?.fileName,
                    imageMimeType = image?.mimeType,
                )
            }.onSuccess { thread ->
                hideLoading()
                binding.etMessage.setText("")
                selectedImage = null
                renderAttachmentPreview()
                // The response is the updated thread, so it is bound at once rather than waiting
                // for the next poll.
                bindThread(thread)
                hasLoadedOnce = true
            }.onFailure { throwable ->
                hideLoading()
                // Unlike poll failures, send failures always toast, and the typed text and image
                // stay in place for a retry.
                toastError(throwable.message ?: getString(R.string.toast_failure))
            }
        }
    }

    /**
     * Keeps the preview row in step with selectedImage; it is called after every change to that
     * field.
     */
    private fun renderAttachmentPreview() {
        val image = selectedImage
        binding.layoutAttachmentPreview.isVisible = image != null
        if (image != null) {
            binding.ivAttachmentPreview.setImageURI(image.uri)
            binding.tvAttachmentName.text = image.fileName
        } else {
            binding.ivAttachmentPreview.setImageDrawable(null)
            binding.tvAttachmentName.text = ""
        }
    }

    private fun buildImageDraft(uri: Uri): SupportImageDraft {
        // Falls back to image/jpeg when the resolver reports no type.
        val mimeType = contentResolver.getType(uri).orEmpty().ifBlank { "image/jpeg" }
        val fileName = queryDisplayName(uri) ?: "support_image.jpg"
        // Reads the whole stream at pick time; a null stream becomes an exception carrying a
        // localized message.
        val bytes = contentResolver.openInputStream(uri)?.use { input ->
            input.readBytes()
        } ?: throw IllegalStateException(getString(R.string.brand_support_image_read_failed))
        return SupportImageDraft(
            uri = uri,
            bytes = bytes,
            fileName = fileName,
            mimeType = mimeType,
        )
    }

    /**
     * Returns the provider's DISPLAY_NAME for the uri, or null when there is no row or column, so
     * buildImageDraft uses its default name.
     */
    private fun queryDisplayName(uri: Uri): String? {
        val projection = arrayOf(OpenableColumns.DISPLAY_NAME)
        contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (index >= 0) {
                    return cursor.getString(index)
                }
            }
        }
        return null
    }

    companion object {
        private const val EXTRA_TICKET_ID = "extra_ticket_id"

        /**
         * Callers use this to pass the ticket id; without the extra the screen closes on its first
         * load.
         */
        fun newIntent(context: Context, ticketId: Int): Intent {
            return Intent(context, SupportTicketActivity::class.java).apply {
                putExtra(EXTRA_TICKET_ID, ticketId)
            }
        }
    }
}
