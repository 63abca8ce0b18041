/*
 * Lists the user's support tickets fetched through BackendAuthManager, reloading them each time
 * the screen resumes, and lets the user open a ticket or write a new one in a dialog. The dialog
 * and the image picker share two fields: createDialogBinding, set only while a dialog exists, and
 * selectedImage, the attached image already read into memory. Picker results reach the dialog only
 * while its binding is set, and dismissing the dialog clears both fields. A successful send closes
 * the dialog and opens the new ticket's thread.
 */
package com.belvetec.ang.ui

import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.belvetec.ang.R
import com.belvetec.ang.auth.BackendAuthManager
import com.belvetec.ang.databinding.ActivitySupportBinding
import com.belvetec.ang.databinding.DialogSupportNewTicketBinding
import com.belvetec.ang.extension.toastError
import kotlinx.coroutines.launch

class SupportActivity : BaseActivity() {
    /**
     * The uri is used only to draw the preview; bytes, fileName and mimeType are what
     * createSupportTicket receives.
     */
    private data class SupportImageDraft(
        val uri: Uri,
        val bytes: ByteArray,
        val fileName: String,
        val mimeType: String,
    )

    private val binding by lazy { ActivitySupportBinding.inflate(layoutInflater) }
    /**
     * Set by showCreateTicketDialog and cleared by the dialog's dismiss listener;
     * renderCreateDialogAttachment does nothing while it is null.
     */
    private var createDialogBinding: DialogSupportNewTicketBinding? = null
    private var selectedImage: SupportImageDraft? = null
    private val adapter by lazy {
        SupportTicketAdapter { ticket ->
            startActivity(SupportTicketActivity.newIntent(this, ticket.id))
        }
    }
    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity is started. A null uri means the user left the picker without choosing,
     * and the current draft is kept.
     */
    private val imagePicker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@registerForActivityResult
        // The whole image is read into memory here, so the bytes are ready to send even if the
        // dialog is reopened or the URI grant lapses. An image that can't be read is reported and
        // leaves the draft as it was.
        selectedImage = runCatching { buildImageDraft(uri) }.getOrElse {
            toastError(getString(R.string.brand_support_image_read_failed))
            return@registerForActivityResult
        }
        renderCreateDialogAttachment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewWithToolbar(binding.root, showHomeAsUp = true, title = getString(R.string.brand_support_title))

        binding.recyclerTickets.layoutManager = LinearLayoutManager(this)
        binding.recyclerTickets.adapter = adapter
        binding.btnCreateTicket.setOnClickListener { showCreateTicketDialog() }
    }

    override fun onResume() {
        super.onResume()
        // Reloading here means that coming back from a ticket screen, including one just opened
        // after a send, shows the current list.
        loadTickets()
    }

    private fun loadTickets() {
        showLoading()
        lifecycleScope.launch {
            // showLoading has already run, so each branch below calls hideLoading; on failure the
            // list is hidden and the empty label shows the load-failed text.
            runCatching { BackendAuthManager.fetchSupportTickets() }
                .onSuccess { tickets ->
                    adapter.submit(tickets)
                    binding.recyclerTickets.isVisible = tickets.isNotEmpty()
                    binding.tvEmpty.isVisible = tickets.isEmpty()
                    hideLoading()
                }
                .onFailure {
                    hideLoading()
                    binding.recyclerTickets.isVisible = false
                    binding.tvEmpty.isVisible = true
                    binding.tvEmpty.text = getString(R.string.brand_support_load_failed)
                    toastResolvedError(it)
                }
        }
    }

    private fun showCreateTicketDialog() {
        val dialogBinding = DialogSupportNewTicketBinding.inflate(layoutInflater)
        createDialogBinding = dialogBinding
        // Each new dialog starts with no attachment.
        selectedImage = null
        renderCreateDialogAttachment()
        dialogBinding.btnAttach.setOnClickListener {
            imagePicker.launch("image/*")
        }
        dialogBinding.btnRemoveAttachment.setOnClickListener {
            selectedImage = null
            renderCreateDialogAttachment()
        }
        // The positive button gets a null listener so AlertDialog does not close itself on click;
        // the real listener is attached in the show listener, once the button exists, so a failed
        // check can keep the dialog open.
        val dialog = AlertDialog.Builder(this)
            .setView(dialogBinding.root)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.brand_support_send, null)
            .create()
        dialog.setOnDismissListener {
            createDialogBinding = null
            selectedImage = null
        }
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val subject = dialogBinding.etSubject.text?.toString()?.trim().orEmpty()
                val message = dialogBinding.etMessage.text?.toString()?.trim().orEmpty()
                // Either text or an image is enough: an empty message with an attached image
                // passes, and a blank subject is replaced by the default subject.
                if (message.isBlank() && selectedImage == null) {
                    dialogBinding.etMessage.error = getString(R.string.brand_support_message_or_image_required)
                    return@setOnClickListener
                }
                dialogBinding.etMessage.error = null
                showLoading()
                lifecycleScope.launch {
                    runCatching {
                        BackendAuthManager.createSupportTicket(
                            subject = subject.ifBlank { getString(R.string.brand_support_default_subject) },
                            message = message,
                            imageBytes = selectedImage?.bytes,
                            imageFileName = selectedImage?.fileName,
                            imageMimeType = selectedImage?.mimeType,
                        )
                    }.onSuccess { thread ->
                        hideLoading()
                        // Dismissing runs the dismiss listener, which clears the dialog binding
                        // and the draft.
                        dialog.dismiss()
                        startActivity(SupportTicketActivity.newIntent(this@SupportActivity, thread.ticket.id))
                    }.onFailure {
                        hideLoading()
                        toastResolvedError(it)
                    }
                }
            }
        }
        dialog.show()
    }

    private fun renderCreateDialogAttachment() {
        // A picker result can arrive after the dialog has been dismissed; then there is nothing to
        // draw into.
        val dialogBinding = createDialogBinding ?: return
        val image = selectedImage
        dialogBinding.layoutAttachmentPreview.isVisible = image != null
        dialogBinding.btnAttach.text = if (image == null) {
            getString(R.string.brand_support_attach_image)
        } else {
            getString(R.string.brand_support_change_image)
        }
        if (image == null) {
            dialogBinding.ivAttachmentPreview.setImageDrawable(null)
            dialogBinding.tvAttachmentName.text = ""
        } else {
            // The preview is loaded from the uri, not from the bytes already read.
            dialogBinding.ivAttachmentPreview.setImageURI(image.uri)
            dialogBinding.tvAttachmentName.text = image.fileName
        }
    }

    private fun buildImageDraft(uri: Uri): SupportImageDraft {
        // If the resolver reports no type, or a blank one, "image/jpeg" is sent; a missing display
        // name becomes "support_image.jpg".
        val mimeType = contentResolver.getType(uri)?.takeIf { it.isNotBlank() } ?: "image/jpeg"
        val fileName = queryDisplayName(uri) ?: "support_image.jpg"
        // A null stream becomes an IllegalStateException through error(), which the picker's
        // runCatching turns into the read-failed toast.
        val bytes = contentResolver.openInputStream(uri)?.use { input -> input.readBytes() }
            ?: error(getString(R.string.brand_support_image_read_failed))
        return SupportImageDraft(
            uri = uri,
            bytes = bytes,
            fileName = fileName,
            mimeType = mimeType,
        )
    }

    private fun queryDisplayName(uri: Uri): String? {
        // A null cursor, a cursor with no rows or one lacking the column all give null, so
        // buildImageDraft uses its default name.
        return contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (!cursor.moveToFirst()) return@use null
            val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (index < 0) null else cursor.getString(index)
        }
    }

}
