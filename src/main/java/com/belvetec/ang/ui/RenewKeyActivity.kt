/*
 * Drives the screen for buying a plan, either to extend an existing key or to get a new one.
 * loadData shows the cached bootstrap at once, refreshes it when needed, and feeds it to
 * applyBootstrap, which picks the key and mode. bindMode then runs bindSelection and reloadPlans,
 * and reloadPlans ends in bindPlans, which renders the plan list with any promo prices. Mode, key,
 * plan, payment method and promo state live in fields that every bind method reads, and any change
 * of key or mode must clear the promo preview first. A finished payment returns RESULT_OK with
 * extra_payment_success set to true.
 */
package com.belvetec.ang.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.belvetec.ang.R
import com.belvetec.ang.auth.BackendAuthManager
import com.belvetec.ang.auth.MobileBootstrap
import com.belvetec.ang.auth.MobileKey
import com.belvetec.ang.auth.MobilePaymentLink
import com.belvetec.ang.auth.MobilePlan
import com.belvetec.ang.auth.PromoPreviewPlan
import com.belvetec.ang.databinding.ActivityRenewKeyBinding
import com.belvetec.ang.extension.toast
import com.belvetec.ang.extension.toastSuccess
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.OnboardingAnalyticsManager
import com.belvetec.ang.util.Utils
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.Locale

/**
 * The fields below are changed only by view listeners and lifecycleScope coroutines, which run on
 * the main thread, so the bind methods can read them without locking.
 */
class RenewKeyActivity : BaseActivity() {
    private val binding by lazy { ActivityRenewKeyBinding.inflate(layoutInflater) }
    /**
     * A click on a plan only re-renders the list through bindPlans, not reloadPlans, so promo
     * prices stay in place and the highlight moves to the new plan.
     */
    private val planAdapter by lazy {
        PurchasePlanAdapter { plan ->
            selectedPlan = plan
            bindPlans()
            scrollToPaymentMethods()
        }
    }
    private val keyPickerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Runs for any result code; the manager's selection is reread, and from now on it stands
        // over the intent's key. The promo preview is dropped because its prices were computed for
        // the previous key.
        intent.removeExtra(EXTRA_KEY_ID)
        selectedRenewKey = BackendAuthManager.getSelectedKey()
        clearPromoPreview()
        bindSelection()
        // Plans are reloaded because getPlansForPurchase takes the selected key, so another key
        // can mean another plan list.
        reloadPlans()
    }
    /**
     * Only a RESULT_OK result whose data has extra_payment_success set to true closes this screen,
     * and it passes the same flag on to the caller.
     */
    private val paymentLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        val paid = result.data?.getBooleanExtra("extra_payment_success", false) == true
        if (paid) {
            setResult(RESULT_OK, Intent().putExtra("extra_payment_success", true))
            finish()
        }
    }

    /**
     * Starts from the intent extra, and applyBootstrap forces MODE_NEW when the account has no
     * keys.
     */
    private var mode: String = MODE_EXTEND
    private var selectedRenewKey: MobileKey? = null
    private var selectedPlan: MobilePlan? = null
    /**
     * The default matches radioPallySbp, which onCreate checks at startup.
     */
    private var selectedPaymentMethod: String = METHOD_PALLY_SBP
    private var currentPlans: List<MobilePlan> = emptyList()
    /**
     * Prices from the last successful promo preview, handed to the adapter. An empty map together
     * with a null appliedPromoCode means no promo is in effect, and clearPromoPreview resets both
     * together.
     */
    private var promoPrices: Map<Int, PromoPreviewPlan> = emptyMap()
    /**
     * The normalized code the server accepted. openPaymentFlow refuses to proceed while the text
     * field holds a different code.
     */
    private var appliedPromoCode: String? = null
    /**
     * Set while createPayment is pending. It changes only the button's label and alpha, so the
     * button stays enabled and a repeat tap reaches the duplicate guard in openPaymentFlow.
     */
    private var paymentCreationInProgress: Boolean = false
    /**
     * Raised while applyPromoCode writes the server's code into the field. At that moment
     * appliedPromoCode still holds the old value, so without this flag the watcher would see a
     * mismatch and clear the preview just received.
     */
    private var suppressPromoTextChange: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewWithToolbar(binding.root, true, getString(R.string.brand_renew_title))
        // Any string other than MODE_NEW passed here is treated as extend by bindSelection and
        // openPaymentFlow.
        mode = intent.getStringExtra(EXTRA_MODE) ?: MODE_EXTEND

        binding.recyclerPlans.layoutManager = LinearLayoutManager(this)
        binding.recyclerPlans.adapter = planAdapter
        binding.btnModeExtend.setOnClickListener {
            clearPromoPreview()
            mode = MODE_EXTEND
            bindMode()
        }
        binding.btnModeNew.setOnClickListener {
            clearPromoPreview()
            mode = MODE_NEW
            bindMode()
        }
        binding.btnPickKey.setOnClickListener {
            keyPickerLauncher.launch(Intent(this, BackendKeyActivity::class.java))
        }
        // This listener is attached before the default radio is checked, so that check passes
        // through it. Any id not listed, including the default button's, maps to METHOD_PALLY_SBP.
        binding.radioPaymentMethods.setOnCheckedChangeListener { _, checkedId ->
            selectedPaymentMethod = when (checkedId) {
                com.belvetec.ang.R.id.radio_sbp -> METHOD_SBP
                com.belvetec.ang.R.id.radio_card -> METHOD_CARD
                com.belvetec.ang.R.id.radio_international -> METHOD_INTERNATIONAL
                com.belvetec.ang.R.id.radio_crypto -> METHOD_CRYPTO
                com.belvetec.ang.R.id.radio_sberpay -> METHOD_SBERPAY
                com.belvetec.ang.R.id.radio_subscription -> METHOD_SUBSCRIPTION
                else -> METHOD_PALLY_SBP
            }
        }
        binding.radioPallySbp.isChecked = true
        binding.inputPromoCode.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                if (suppressPromoTextChange) return
                // Normalized the same way as in applyPromoCode and openPaymentFlow. With "SUMMER"
                // applied, typing " summer " keeps the preview, while "SUMME" clears it.
                val normalized = s?.toString()?.trim()?.uppercase(Locale.US) ?: ""
                if (normalized != (appliedPromoCode ?: "")) {
                    clearPromoPreview()
                }
            }
        })
        binding.btnApplyPromo.setOnClickListener { applyPromoCode() }
        binding.btnOpenPayment.setOnClickListener { openPaymentFlow() }
        binding.btnPaymentTrouble.setOnClickListener {
            startActivity(Intent(this, SupportActivity::class.java))
        }
    }

    /**
     * Runs on every resume, including the return from the browser or the key picker, so keys and
     * plans are reread each time.
     */
    override fun onResume() {
        super.onResume()
        loadData()
    }

    /**
     * A cached bootstrap is shown at once and the spinner appears only when there is none.
     * hasPlans is taken from the cache before the refresh, so a failed refresh stays silent
     * whenever cached plans are already on screen.
     */
    private fun loadData() {
        val cached = BackendAuthManager.readBootstrap()
        val hasPlans = cached?.plans.orEmpty().isNotEmpty()
        if (cached != null) {
            applyBootstrap(cached)
        } else {
            showLoading()
        }
        lifecycleScope.launch {
            val bootstrapResult =
                runCatching {
                    // Refreshes when nothing is cached or when shouldRefreshBootstrap reports that
                    // it is needed with plans required. Otherwise the coroutine reuses the cache,
                    // and applyBootstrap then runs a second time on the same data.
                    if (cached == null || BackendAuthManager.shouldRefreshBootstrap(
                            requirePlans = true,
                        )
                    ) {
                        BackendAuthManager.refreshBootstrap()
                    } else {
                        cached
                    }
                }
            // Failures are caught by runCatching, so the spinner always goes away. With no cache
            // at all, the error is shown and the screen keeps its empty state.
            bootstrapResult.onFailure { error ->
                hideLoading()
                if (!hasPlans) toastResolvedError(error)
            }
            bootstrapResult.getOrNull()?.let { bootstrap ->
                applyBootstrap(bootstrap)
                hideLoading()
            }
        }
    }

    private fun applyBootstrap(bootstrap: MobileBootstrap) {
        val requestedKeyId = intent.getStringExtra(EXTRA_KEY_ID)
        selectedRenewKey = when {
            // Precedence: the key id from the intent (until a key is picked here), then the current
            // selection replaced by its fresh server copy, then the manager's selected key, then
            // the first key. An id missing from the list keeps the current selection.
            requestedKeyId != null -> bootstrap.keys.firstOrNull { it.id == requestedKeyId } ?: selectedRenewKey
            selectedRenewKey != null -> bootstrap.keys.firstOrNull { it.id == selectedRenewKey?.id } ?: selectedRenewKey
            else -> BackendAuthManager.getSelectedKey() ?: bootstrap.keys.firstOrNull()
        }
        // Extending needs an existing key, so an account without keys is switched to a new
        // purchase.
        if (bootstrap.keys.isEmpty()) {
            mode = MODE_NEW
        }
        bindMode()
    }

    private fun bindMode() {
        binding.toggleModes.check(if (mode == MODE_NEW) com.belvetec.ang.R.id.btn_mode_new else com.belvetec.ang.R.id.btn_mode_extend)
        // The key card is shown only in extend mode, because a new purchase has no key to pick.
        binding.cardSelectedKey.visibility = if (mode == MODE_EXTEND) android.view.View.VISIBLE else android.view.View.GONE
        bindSelection()
        reloadPlans()
    }

    private fun bindSelection() {
        if (mode == MODE_NEW) {
            binding.tvSelectedKey.text = getString(R.string.brand_renew_selected_new_key)
            binding.btnPickKey.text = getString(R.string.brand_renew_new_key_action)
            // The picker is disabled in new mode, and its label describes the new key that will be
            // created.
            binding.btnPickKey.isEnabled = false
        } else {
            binding.tvSelectedKey.text = selectedRenewKey?.title ?: getString(R.string.brand_renew_select_key)
            binding.btnPickKey.text = getString(R.string.brand_change)
            binding.btnPickKey.isEnabled = true
        }
        // Payment needs a plan and, in extend mode, a key. bindPlans applies the same rule, and
        // the two must stay in sync.
        binding.btnOpenPayment.isEnabled = selectedPlan != null && (mode == MODE_NEW || selectedRenewKey != null)
        bindPaymentButtonState()
        bindAutorenewStatus()
    }

    /**
     * Blocks a second cancel request. bindAutorenewStatus reads it, so rebinding during a request
     * keeps the cancel button disabled.
     */
    private var cancelSubscriptionInProgress = false

    /**
     * The status block appears only in extend mode, for a key with a non-blank
     * autorenewSubscriptionId. A status other than the two listed, or a null status, shows the
     * pending text.
     */
    private fun bindAutorenewStatus() {
        val subscriptionId = if (mode == MODE_EXTEND) selectedRenewKey?.autorenewSubscriptionId else null
        if (subscriptionId.isNullOrBlank()) {
            binding.layoutAutorenewStatus.visibility = android.view.View.GONE
            return
        }
        binding.layoutAutorenewStatus.visibility = android.view.View.VISIBLE
        binding.tvAutorenewStatus.text = when (selectedRenewKey?.autorenewStatus) {
            "SUBSCRIPTION_ACTIVATED" -> getString(R.string.brand_renew_autorenew_active)
            "SUBSCRIPTION_PAST_DUE" -> getString(R.string.brand_renew_autorenew_past_due)
            else -> getString(R.string.brand_renew_autorenew_pending)
        }
        binding.btnCancelAutorenew.isEnabled = !cancelSubscriptionInProgress
        // The listener is set again on each bind, so it always captures the subscription id of the
        // key shown now.
        binding.btnCancelAutorenew.setOnClickListener {
            confirmCancelAutorenew(subscriptionId)
        }
    }

    private fun confirmCancelAutorenew(subscriptionId: String) {
        AlertDialog.Builder(this)
            .setMessage(R.string.brand_renew_autorenew_cancel_confirm)
            .setPositiveButton(R.string.brand_renew_autorenew_cancel_yes) { _, _ ->
                cancelAutorenew(subscriptionId)
            }
            .setNegativeButton(R.string.brand_renew_autorenew_cancel_no, null)
            .show()
    }

    private fun cancelAutorenew(subscriptionId: String) {
        // Guards against a second confirmation arriving before the first request ends.
        if (cancelSubscriptionInProgress) return
        cancelSubscriptionInProgress = true
        binding.btnCancelAutorenew.isEnabled = false
        lifecycleScope.launch {
            runCatching { BackendAuthManager.cancelSubscription(subscriptionId) }
                .onSuccess {
                    cancelSubscriptionInProgress = false
                    toastSuccess(R.string.brand_renew_autorenew_cancelled)
                    // Drop the cached autorenew data on the local selection so the
                    // status block disappears immediately; the bootstrap refresh
                    // below reloads it from the server.
                    selectedRenewKey = selectedRenewKey?.copy(autorenewSubscriptionId = null, autorenewStatus = null)
                    bindAutorenewStatus()
                    // Launched separately so the toast and the UI update happen without waiting.
                    // runCatching discards both the result and any error here.
                    lifecycleScope.launch {
                        runCatching { BackendAuthManager.refreshBootstrap() }
                    }
                }
                .onFailure { error ->
                    cancelSubscriptionInProgress = false
                    binding.btnCancelAutorenew.isEnabled = true
                    toastResolvedError(error)
                }
        }
    }

    private fun reloadPlans() {
        val forExistingKey = mode == MODE_EXTEND
        // Extend mode asks for plans for the selected key, and new mode passes null.
        currentPlans = BackendAuthManager.getPlansForPurchase(selectedRenewKey.takeIf { forExistingKey })
        // The chosen plan is kept while its id is still offered. Otherwise the first plan is
        // chosen, or null when the list is empty, which disables payment. For example, plan 3 with
        // a new list of ids [1, 2] becomes plan 1.
        if (currentPlans.none { it.id == selectedPlan?.id }) {
            selectedPlan = currentPlans.firstOrNull()
        }
        binding.tvEmptyPlans.visibility = if (currentPlans.isEmpty()) android.view.View.VISIBLE else android.view.View.GONE
        bindPlans()
    }

    private fun bindPlans() {
        // The key's host name goes to the adapter only in extend mode.
        planAdapter.submit(currentPlans, selectedPlan?.id, selectedRenewKey?.hostName.takeIf { mode == MODE_EXTEND }, promoPrices)
        binding.btnOpenPayment.isEnabled = selectedPlan != null && (mode == MODE_NEW || selectedRenewKey != null)
        bindPaymentButtonState()
    }

    /**
     * Checks the code, the plans and the key before any request, each with its own toast.
     */
    private fun applyPromoCode() {
        val promoCode = binding.inputPromoCode.text?.toString()?.trim()?.uppercase(Locale.US).orEmpty()
        if (promoCode.isBlank()) {
            toast(R.string.brand_renew_promo_hint)
            return
        }
        if (currentPlans.isEmpty()) {
            toast(R.string.brand_renew_no_plans)
            return
        }
        if (mode == MODE_EXTEND && selectedRenewKey == null) {
            toast(R.string.brand_renew_select_key)
            return
        }
        showLoading()
        lifecycleScope.launch {
            runCatching {
                // Sends every plan id on screen so the preview prices all of them. A key id that
                // is not numeric becomes null through toIntOrNull.
                BackendAuthManager.previewPromoCode(
                    promoCode = promoCode,
                    action = if (mode == MODE_EXTEND) MODE_EXTEND else MODE_NEW,
                    planIds = currentPlans.map { it.id },
                    keyId = if (mode == MODE_EXTEND) selectedRenewKey?.id?.toIntOrNull() else null,
                )
            }.onSuccess { preview ->
                hideLoading()
                suppressPromoTextChange = true
                // Shows the code in the server's form, which may differ from what was typed, and
                // moves the cursor to its end.
                binding.inputPromoCode.setText(preview.code)
                binding.inputPromoCode.setSelection(preview.code.length)
                suppressPromoTextChange = false
                appliedPromoCode = preview.code
                promoPrices = preview.plans
                bindPlans()
                toastSuccess(R.string.brand_renew_promo_applied)
            }.onFailure { error ->
                hideLoading()
                // A failed preview drops any earlier one, so old discounted prices never sit next
                // to a rejected code.
                clearPromoPreview()
                toastResolvedError(error)
            }
        }
    }

    private fun clearPromoPreview() {
        // Returns early when nothing is applied, which skips a redundant re-render on every
        // keystroke.
        if (promoPrices.isEmpty() && appliedPromoCode == null) return
        promoPrices = emptyMap()
        appliedPromoCode = null
        bindPlans()
    }

    private fun scrollToPaymentMethods() {
        // Posted so it runs after layout, when cardPaymentMethods.top is final. The 16dp margin
        // becomes pixels, so density 2.75 gives 44 px, and the target is kept at or above 0.
        binding.root.post {
            val offset = (16f * resources.displayMetrics.density).toInt()
            binding.root.smoothScrollTo(0, (binding.cardPaymentMethods.top - offset).coerceAtLeast(0))
        }
    }

    private fun openPaymentFlow() {
        // A tap during a pending request is only logged, with no second payment created.
        if (paymentCreationInProgress) {
            OnboardingAnalyticsManager.track(
                context = this,
                eventType = "payment_create_duplicate_blocked",
                sourceScreen = "renew",
                attrs = paymentAnalyticsAttrs(
                    action = if (mode == MODE_EXTEND) MODE_EXTEND else MODE_NEW,
                    plan = selectedPlan,
                    promoCode = appliedPromoCode,
                ),
            )
            return
        }
        val plan = selectedPlan
        if (plan == null) {
            toast(R.string.brand_renew_no_plans)
            return
        }
        if (mode == MODE_EXTEND && selectedRenewKey == null) {
            toast(R.string.brand_renew_select_key)
            return
        }
        // A blank field means no promo. A non-blank code must equal the one previewed. For
        // example, typing a new code without pressing apply stops here.
        val promoCode = binding.inputPromoCode.text?.toString()?.trim()?.uppercase(Locale.US)?.ifBlank { null }
        if (promoCode != null && promoCode != appliedPromoCode) {
            toast(R.string.brand_renew_promo_apply_first)
            return
        }
        val resolvedMode = if (mode == MODE_EXTEND) MODE_EXTEND else MODE_NEW
        val paymentAnalyticsAttrs = paymentAnalyticsAttrs(action = resolvedMode, plan = plan, promoCode = promoCode)
        paymentCreationInProgress = true
        bindPaymentButtonState()
        OnboardingAnalyticsManager.track(
            context = this,
            eventType = "payment_create_started",
            sourceScreen = "renew",
            attrs = paymentAnalyticsAttrs,
        )
        showLoading()
        // Method and key id are captured now, so the createPayment lambda, which the QR helpers
        // receive as createLink to request a new link, always reuses the values from this tap.
        val selectedMethod = selectedPaymentMethod
        val selectedKeyId = if (mode == MODE_EXTEND) selectedRenewKey?.id else null
        val createPayment: suspend () -> MobilePaymentLink = {
            BackendAuthManager.createPayment(
                action = resolvedMode,
                method = selectedMethod,
                planId = plan.id,
                keyId = selectedKeyId?.toIntOrNull(),
                promoCode = promoCode,
            )
        }
        lifecycleScope.launch {
            runCatching { createPayment() }
                .onSuccess { paymentLink ->
                    hideLoading()
                    paymentCreationInProgress = false
                    // Restores the button's enabled state, label and alpha now that the request
                    // has ended.
                    bindSelection()
                    OnboardingAnalyticsManager.track(
                        context = this@RenewKeyActivity,
                        eventType = "payment_create_success",
                        sourceScreen = "renew",
                        attrs = paymentAnalyticsAttrs,
                    )
                    // Flushes with force so the outcome is sent before the user leaves for the
                    // payment page.
                    OnboardingAnalyticsManager.flushAsync(context = this@RenewKeyActivity, force = true)
                    val onSuccess: () -> Unit = {
                        setResult(RESULT_OK, Intent().putExtra("extra_payment_success", true))
                        finish()
                    }
                    // When showPaymentQrIfTv returns false, the flag
                    // pref_auth_pending_browser_refresh is stored and the link is opened through
                    // Utils.openUri. If no app opens it, the link is shown as a QR code instead.
                    if (!showPaymentQrIfTv(link = paymentLink, createLink = createPayment, onPaid = onSuccess)) {
                        MmkvManager.encodeSettings("pref_auth_pending_browser_refresh", true)
                        val opened = Utils.openUri(this@RenewKeyActivity, paymentLink.url)
                        if (!opened) {
                            showPaymentQr(link = paymentLink, createLink = createPayment, onPaid = onSuccess)
                        }
                    }
                }
                .onFailure { error ->
                    hideLoading()
                    paymentCreationInProgress = false
                    bindSelection()
                    OnboardingAnalyticsManager.track(
                        context = this@RenewKeyActivity,
                        eventType = "payment_create_failed",
                        sourceScreen = "renew",
                        errorCode = error.message,
                        attrs = paymentAnalyticsAttrs,
                    )
                    OnboardingAnalyticsManager.flushAsync(context = this@RenewKeyActivity, force = true)
                    reportPaymentFailure(error)
                }
        }
    }

    /**
     * Sets only the label and the dimming. Whether the button is enabled is decided in
     * bindSelection and bindPlans.
     */
    private fun bindPaymentButtonState() {
        val stateResId = if (paymentCreationInProgress) {
            R.string.brand_payment_creating
        } else {
            R.string.brand_renew_open_payment
        }
        binding.btnOpenPayment.text = getString(stateResId)
        binding.btnOpenPayment.alpha = if (paymentCreationInProgress) 0.8f else 1.0f
    }

    /**
     * The method and mode come from the current fields. The promo appears only as a presence flag,
     * plan fields are added only when a plan is given, and key_id is added when selectedRenewKey
     * has a non-blank id.
     */
    private fun paymentAnalyticsAttrs(
        action: String,
        plan: MobilePlan?,
        promoCode: String?,
    ): JSONObject = JSONObject().apply {
        put("action", action)
        put("method", selectedPaymentMethod)
        put("mode", mode)
        put("promo_present", !promoCode.isNullOrBlank())
        plan?.let {
            put("plan_id", it.id)
            put("plan_months", it.months)
            put("plan_duration_days", it.durationDays)
            put("plan_price_rub", it.priceRub)
            put("host_name", it.hostName.orEmpty())
        }
        selectedRenewKey?.id?.takeIf { it.isNotBlank() }?.let { put("key_id", it) }
    }

    companion object {
        const val MODE_EXTEND = "extend"
        const val MODE_NEW = "new"
        private const val EXTRA_MODE = "extra_mode"
        private const val EXTRA_KEY_ID = "extra_key_id"
        /**
         * These method strings are sent to createPayment and to analytics exactly as written here.
         */
        private const val METHOD_PALLY_SBP = "pally_sbp"
        private const val METHOD_SBP = "sbp"
        private const val METHOD_CARD = "card"
        private const val METHOD_INTERNATIONAL = "international"
        private const val METHOD_SBERPAY = "sberpay"
        private const val METHOD_SUBSCRIPTION = "subscription"
        private const val METHOD_CRYPTO = "crypto"

        /**
         * Without keyId, applyBootstrap falls back to the current selection, then the manager's
         * selected key, then the first key.
         */
        fun newIntent(context: Context, mode: String, keyId: String? = null): Intent =
            Intent(context, RenewKeyActivity::class.java).apply {
                putExtra(EXTRA_MODE, mode)
                keyId?.let { putExtra(EXTRA_KEY_ID, it) }
            }
    }
}
