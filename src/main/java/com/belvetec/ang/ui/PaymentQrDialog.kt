package com.belvetec.ang.ui

import android.net.Uri
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.belvetec.ang.R
import com.belvetec.ang.auth.BackendAuthManager
import com.belvetec.ang.auth.MobilePaymentLink
import com.belvetec.ang.databinding.DialogPaymentQrBinding
import com.belvetec.ang.util.QRCodeDecoder
import com.belvetec.ang.util.TvFocus
import com.belvetec.ang.util.TvUtils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * QR payment dialog.
 *
 * Shows the payment link as a QR code and watches [PaymentSignalBus]: once a confirmation
 * for one of the shown payments arrives, the dialog switches to the paid state, closes
 * itself and calls [onPaid].
 *
 * A QR is valid for 15 min; after that it greys out and "Nuevo QR" asks for a fresh
 * payment link while the IDs of earlier QRs stay in the accepted set, so paying any of
 * them still counts.
 *
 * The screen is kept on while the dialog is showing; dismissing the dialog stops all
 * watching. TV gets D-pad focus on the buttons.
 */
class PaymentQrDialog(
    private val activity: ComponentActivity,
    private val createLink: suspend () -> MobilePaymentLink,
    private val onPaid: () -> Unit,
) {

    private enum class State { WAITING, PAID, EXPIRED, ERROR }

    private val binding = DialogPaymentQrBinding.inflate(LayoutInflater.from(activity))
    private val dialog: AlertDialog = AlertDialog.Builder(activity)
        .setView(binding.root)
        .create()

    /** Signal baseline, fixed at open: only confirmations after this position count. */
    private var startPosition = 0L

    /** Payment IDs of every QR shown this session — "Nuevo QR" appends, never replaces. */
    private val paymentIds = LinkedHashSet<String>()

    /** Set when a link carries no payment ID: then any confirmation counts. */
    private var acceptAnyPayment = false
    private var state: State = State.WAITING
    private var qrShownAt = 0L
    private var eventsJob: Job? = null
    private var expiryJob: Job? = null
    private var regenerateJob: Job? = null
    private var finished = false
    private var lifecycleObserver: DefaultLifecycleObserver? = null

    fun show(initial: MobilePaymentLink) {
        if (activity.isFinishing || activity.isDestroyed) return
        // Snapshot the signal position first, then register and render the initial link.
        startPosition = PaymentSignalBus.confirmations.position()
        registerLink(initial)
        renderQr(initial.url)

        binding.btnQrClose.setOnClickListener { dialog.dismiss() }
        binding.btnQrNew.setOnClickListener { regenerate() }
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnDismissListener { stopAll() }
        // Dismiss the dialog if the host activity is destroyed under it; a dialog that closes
        // first removes the observer (stopAll, markPaid), which would else keep it and its QR.
        lifecycleObserver = object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                activity.lifecycle.removeObserver(this)
                if (dialog.isShowing) dialog.dismiss()
            }
        }.also { activity.lifecycle.addObserver(it) }
        dialog.show()
        dialog.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // Width is the smaller of 520 dp and 90% of the screen. For example, density 2.0 with
            // a 1080 px wide screen gives min(1040, 972) = 972 px.
            setLayout(
                minOf(
                    (activity.resources.displayMetrics.density * 520).toInt(),
                    (activity.resources.displayMetrics.widthPixels * 0.9f).toInt(),
                ),
                WindowManager.LayoutParams.WRAP_CONTENT,
            )
        }
        if (TvUtils.isTv(activity)) dialog.window?.let { TvFocus.attach(it) }
        binding.btnQrClose.requestFocus()

        startWatching()
    }

    private fun registerLink(link: MobilePaymentLink) {
        val paymentId = link.paymentId
        // A link without an ID switches on accept-any for the rest of the session. Later links
        // never switch it off.
        if (paymentId == null) {
            acceptAnyPayment = true
        } else {
            paymentIds.add(paymentId)
        }
    }

    private fun renderQr(url: String) {
        // Low error correction keeps the QR version small and the modules large.
        val bitmap = QRCodeDecoder.createQRCode(url, QR_BITMAP_SIZE, ErrorCorrectionLevel.L)
        // On failure the earlier bitmap stays in place, greyed out by the ERROR state, and its ID
        // stays accepted.
        if (bitmap == null) {
            setState(State.ERROR)
            return
        }
        binding.ivQr.setImageBitmap(bitmap)
        // Shows the payment page host, or nothing if the URL has none.
        binding.tvQrLink.text = Uri.parse(url).host?.let {
            activity.getString(R.string.brand_qr_pay_page, it)
        }.orEmpty()
        // The 15-minute timer restarts only when a new bitmap is actually shown.
        qrShownAt = SystemClock.elapsedRealtime()
        setState(State.WAITING)
    }

    private fun setState(newState: State) {
        state = newState
        val waiting = newState == State.WAITING
        binding.ivQr.alpha = if (newState == State.EXPIRED || newState == State.ERROR) 0.12f else 1f
        binding.tvQrHint.visibility =
            // INVISIBLE keeps the hint's layout slot, so the QR above it doesn't shift.
            if (newState == State.PAID) View.INVISIBLE else View.VISIBLE
        binding.pbQrWait.visibility = if (waiting) View.VISIBLE else View.GONE
        binding.tvQrStatus.setText(
            when (newState) {
                State.WAITING -> R.string.brand_qr_pay_waiting
                State.PAID -> R.string.brand_qr_pay_paid
                State.EXPIRED -> R.string.brand_qr_pay_expired
                State.ERROR -> R.string.brand_qr_pay_error
            },
        )
        // Expired or failed QR: offer a new one and focus it. In PAID no buttons are shown.
        val showNew = newState == State.EXPIRED || newState == State.ERROR
        binding.btnQrNew.visibility = if (showNew) View.VISIBLE else View.GONE
        // Always re-enabled here because regenerate() disables the button while a link is being
        // created.
        binding.btnQrNew.isEnabled = true
        binding.btnQrClose.visibility = if (newState == State.PAID) View.GONE else View.VISIBLE
        if (showNew) binding.btnQrNew.requestFocus()
    }

    private fun startWatching() {
        val owner = activity
        eventsJob = owner.lifecycleScope.launch {
            // While the QR waits, the backend's event stream tells of a paid payment: it goes on the bus.
            launch(Dispatchers.IO) {
                while (isActive) {
                    runCatching {
                        BackendAuthManager.streamServerEvents { eventType, payload ->
                            if (eventType == PaymentSignalBus.EVENT_PAYMENT_SUCCESS) {
                                val paymentId = runCatching { JSONObject(payload).optString("payment_id") }.getOrNull()
                                PaymentSignalBus.publishPaymentSuccess(paymentId)
                            }
                            true
                        }
                    }
                    delay(2_000L)
                }
            }
            // Every signal only triggers a re-read of the confirmation log from startPosition. The
            // signal itself carries nothing that is used.
            PaymentSignalBus.events.collect { checkConfirmed() }
        }
        expiryJob = owner.lifecycleScope.launch {
            // Confirmation and expiry checks only run while the activity is at least STARTED.
            owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // This re-checks on every return to STARTED, so a confirmation the collector did
                // not see still counts.
                checkConfirmed()
                while (!finished) {
                    // Only WAITING can expire, so PAID and ERROR are never overwritten. Elapsed
                    // time is measured with elapsedRealtime, so a QR that outlived a paused loop
                    // expires on the first tick after resuming.
                    if (state == State.WAITING &&
                        SystemClock.elapsedRealtime() - qrShownAt >= QR_TTL_MS
                    ) {
                        setState(State.EXPIRED)
                    }
                    delay(EXPIRY_TICK_MS)
                }
            }
        }
    }

    /** Single confirmation checkpoint — signal AND lifecycle sweep converge here. */
    private fun checkConfirmed() {
        if (finished) return
        if (PaymentSignalBus.confirmations.isConfirmed(startPosition, paymentIds, acceptAnyPayment)) {
            markPaid()
        }
    }

    private fun markPaid() {
        // This is set before anything else so the expiry loop, later signals and a pending
        // regeneration all stop acting.
        finished = true
        eventsJob?.cancel()
        expiryJob?.cancel()
        regenerateJob?.cancel() // an in-flight regeneration must not un-pay the dialog
        setState(State.PAID)
        val owner = activity
        owner.lifecycleScope.launch {
            delay(PAID_LINGER_MS) // keep the paid state visible briefly before closing
            if (dialog.isShowing) {
                dialog.setOnDismissListener(null) // the jobs are already cancelled above
                dialog.dismiss()
            }
            lifecycleObserver?.let { activity.lifecycle.removeObserver(it) }
            // The activity may have started finishing during the linger delay. In that case onPaid
            // is not called.
            if (!activity.isFinishing && !activity.isDestroyed) onPaid()
        }
    }

    private fun regenerate() {
        // This ignores repeated taps while a link is being created, and any tap after the dialog
        // is finished.
        if (regenerateJob?.isActive == true || finished) return
        binding.btnQrNew.isEnabled = false
        regenerateJob = activity.lifecycleScope.launch {
            try {
                val link = createLink()
                // The dialog may have been paid or dismissed while createLink was suspended. In
                // that case the new link is dropped.
                if (finished) return@launch
                registerLink(link)
                renderQr(link.url)
                // a payment may have landed while the new link was being created
                checkConfirmed()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                if (!finished) setState(State.ERROR)
            }
        }
    }

    private fun stopAll() {
        finished = true
        eventsJob?.cancel()
        expiryJob?.cancel()
        regenerateJob?.cancel()
        lifecycleObserver?.let { activity.lifecycle.removeObserver(it) }
    }

    private companion object {
        /** Size in pixels of the generated QR bitmap. */
        const val QR_BITMAP_SIZE = 1024
        /** How long a shown QR stays valid. */
        const val QR_TTL_MS = 15 * 60 * 1000L
        /**
         * Expiry is polled at this interval, so an expired QR greys out up to 2 s late.
         */
        const val EXPIRY_TICK_MS = 2_000L
        /** How long the paid state shows before the dialog closes. */
        const val PAID_LINGER_MS = 1_600L
    }
}
