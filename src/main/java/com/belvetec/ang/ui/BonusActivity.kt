/*
 * Shows the user's bonus balance, earns bonus through a rewarded ad, and spends bonus as key days,
 * either on an existing key or on a new one. Each resume runs loadState, which refreshes the
 * bootstrap, picks a key and fetches BonusState. bindState, bindMode and bindSelectedKey then
 * redraw the views from three shared fields: bonusState, selectedKey and mode. showAppodealAd
 * records an attempt id and the starting balance, and its reward callback polls the server until
 * the balance rises. spendBonus checks the amount and the key, calls the backend, sets a refresh
 * flag and reloads.
 */
package com.belvetec.ang.ui

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.belvetec.ang.R
import com.belvetec.ang.auth.BackendAuthManager
import com.belvetec.ang.auth.BonusState
import com.belvetec.ang.auth.MobileKey
import com.belvetec.ang.databinding.ActivityBonusBinding
import com.belvetec.ang.extension.toastSuccess
import com.belvetec.ang.handler.AppodealManager
import com.belvetec.ang.handler.AppodealRewardCallbacks
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.OnboardingAnalyticsManager
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BonusActivity : BaseActivity() {
    private val binding by lazy { ActivityBonusBinding.inflate(layoutInflater) }
    /**
     * Stays null until a fetch succeeds and is reset to null when a fetch fails. While it is null,
     * updateCalc and spendBonus fall back to a day cost of 10.
     */
    private var bonusState: BonusState? = null
    private var selectedKey: MobileKey? = null
    /**
     * Holds only "extend" or "new". The toggle buttons set it; bindMode, bindSelectedKey and
     * spendBonus read it.
     */
    private var mode: String = "extend"
    /**
     * Gets a fresh UUID on each ad request, so late callbacks can tell whether a newer attempt has
     * started since.
     */
    private var adAttemptId: String = ""
    /**
     * Snapshot of the balance when the ad was requested; reward polling counts any higher balance
     * as the credit.
     */
    private var adBalanceBefore: Double = 0.0
    /**
     * Runs on every result, cancel included, and rereads the selection from BackendAuthManager
     * rather than from the result intent.
     */
    private val keyPickerLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            selectedKey = BackendAuthManager.getSelectedKey()
            bindSelectedKey()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewWithToolbar(binding.root, true, getString(R.string.brand_bonus_title))
        binding.btnModeExtend.setOnClickListener {
            mode = "extend"
            bindMode()
        }
        binding.btnModeNew.setOnClickListener {
            mode = "new"
            bindMode()
        }
        binding.btnPickKey.setOnClickListener {
            keyPickerLauncher.launch(Intent(this, BackendKeyActivity::class.java))
        }
        binding.btnEarnBonus.setOnClickListener { showAppodealAd() }
        binding.btnOpenWheel.setOnClickListener {
            startActivity(Intent(this, WheelActivity::class.java))
        }
        binding.btnLinkTelegramBonus.setOnClickListener { openTelegramLinking() }
        binding.btnSpendBonus.setOnClickListener { spendBonus() }
        // The default of 10 matches the fallback day cost, so the calculation shows 1 day before
        // any state has loaded.
        binding.etBonusAmount.setText("10")
        binding.etBonusAmount.addTextChangedListener(SimpleTextWatcher { updateCalc() })
        AppodealManager.prepareRewardedVideo(this)
    }

    override fun onResume() {
        super.onResume()
        // Posting defers the relayout request until after onResume returns.
        window.decorView.post { window.decorView.requestLayout() }
        AppodealManager.prepareRewardedVideo(this)
        // Reloading on every resume refreshes the balance after returning from the wheel or the
        // key picker.
        loadState()
    }

    private fun loadState() {
        showLoading()
        lifecycleScope.launch {
            // Use the cached bootstrap unless it is stale, otherwise try a fresh one.
            val bootstrap = BackendAuthManager.readBootstrap()
                ?.takeUnless { BackendAuthManager.shouldRefreshBootstrap(requireUser = true) }
                ?: runCatching { BackendAuthManager.refreshBootstrap() }.getOrNull()
            // Keeps the stored selection if there is one, otherwise takes the first bootstrap key;
            // it stays null when both are missing.
            selectedKey = BackendAuthManager.getSelectedKey() ?: bootstrap?.keys?.firstOrNull()
            // The bonus state is fetched even when the bootstrap refresh failed and returned null.
            val state = runCatching { BackendAuthManager.fetchBonusState() }
            state.onSuccess { loaded ->
                hideLoading()
                bonusState = loaded
                bindState(loaded)
            }.onFailure { error ->
                hideLoading()
                bonusState = null
                binding.tvBonusBalance.text = getString(R.string.brand_bonus_unavailable)
                binding.tvBonusStatus.text = error.message ?: getString(R.string.toast_failure)
                bindMode()
            }
        }
    }

    private fun bindState(state: BonusState?) {
        binding.cardBonusUnlinked.visibility = View.GONE
        binding.layoutBonusLinked.visibility = View.VISIBLE
        // toInt truncates the balance, so 25.9 is shown as "25 BONUS".
        binding.tvBonusBalance.text = state?.let { it.bonusBalance.toInt().toString() + " BONUS" }
            ?: getString(R.string.brand_bonus_unavailable)
        binding.tvRewardBadge.visibility = View.GONE
        binding.btnEarnBonus.isEnabled = true
        binding.btnSpendBonus.isEnabled = true
        binding.tvBonusStatus.text = ""
        // Recalculated here because the loaded day cost may differ from the fallback of 10.
        updateCalc()
        bindMode()
    }

    /**
     * The selected button gets a blue fill, white text and no stroke; the other gets the inverse
     * with a blue stroke.
     */
    private fun bindMode() {
        val newKey = mode == "new"
        binding.btnModeExtend.isChecked = !newKey
        binding.btnModeNew.isChecked = newKey
        applyModeButtonStyle(binding.btnModeExtend, !newKey)
        applyModeButtonStyle(binding.btnModeNew, newKey)
        binding.layoutSelectedKey.visibility = if (newKey) View.GONE else View.VISIBLE
        bindSelectedKey()
    }

    private fun applyModeButtonStyle(button: MaterialButton, selected: Boolean) {
        button.backgroundTintList = ColorStateList.valueOf(
            ContextCompat.getColor(this, if (selected) R.color.brand_blue else android.R.color.white)
        )
        button.setTextColor(ContextCompat.getColor(this, if (selected) android.R.color.white else R.color.brand_blue))
        button.strokeWidth = if (selected) {
            0
        } else {
            resources.getDimensionPixelSize(R.dimen.brand_button_stroke)
        }
        button.strokeColor = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.brand_blue))
    }

    /**
     * In "new" mode the picker is hidden and the text names a new key; otherwise it shows the key
     * title or a prompt to pick one.
     */
    private fun bindSelectedKey() {
        binding.tvSelectedKey.text = if (mode == "new") {
            getString(R.string.brand_renew_selected_new_key)
        } else {
            selectedKey?.title ?: getString(R.string.brand_renew_select_key)
        }
        binding.btnPickKey.visibility = if (mode == "new") View.GONE else View.VISIBLE
    }

    /**
     * Uses integer division, so amount 25 at rate 10 gives 2 days. Empty or non-numeric input
     * counts as 0, and a rate of 0 or less gives 0 days instead of dividing.
     */
    private fun updateCalc() {
        val rate = bonusState?.dayCostBonus ?: 10
        val amount = binding.etBonusAmount.text?.toString()?.toIntOrNull() ?: 0
        val days = if (rate > 0) amount / rate else 0
        binding.tvBonusCalc.text = getString(R.string.brand_bonus_calc, days, rate)
    }

    /**
     * Both insufficient-bonus phrasings map to the insufficient message. Blank text, or text with
     * an underscore (which looks like a code, such as "key_not_found"), maps to the generic
     * message. Anything else is shown trimmed as it is.
     */
    private fun toBonusErrorMessage(rawMessage: String?): String {
        val raw = rawMessage?.trim().orEmpty()
        val normalized = raw.lowercase(Locale.ROOT)
        return when {
            normalized.contains("insufficient_bonus") || normalized.contains("not enough bonus") ->
                getString(R.string.brand_bonus_insufficient)
            raw.isBlank() || raw.contains("_") ->
                getString(R.string.brand_bonus_error_generic)
            else -> raw
        }
    }

    /**
     * The earn button stays disabled while an ad is pending, so a second request cannot start from
     * it.
     */
    private fun setAdLoading(loading: Boolean) {
        binding.tvAdLoadingBanner.visibility = if (loading) View.VISIBLE else View.GONE
        binding.btnEarnBonus.isEnabled = !loading
    }

    /**
     * Each event carries the ad diagnostics for its type plus the current attempt id, under the
     * "bonus" source.
     */
    private fun trackBonusAd(eventType: String, errorCode: String? = null) {
        OnboardingAnalyticsManager.track(this, eventType, "bonus", errorCode,
            attrs = AppodealManager.adDiagnostics(eventType).put("ad_attempt_id", adAttemptId))
    }

    private fun showAppodealAd() {
        val user = BackendAuthManager.readBootstrap()?.user
        // The Telegram id is preferred; otherwise the web user id is prefixed with "w", so web id
        // 42 becomes "w42".
        val userId = user?.telegramId?.toString() ?: user?.webUserId?.let { "w$it" }
        if (userId == null) {
            binding.tvBonusStatus.text = getString(R.string.brand_bonus_ad_unavailable)
            trackBonusAd("bonus_ad_failed", "missing_user")
            return
        }
        setAdLoading(true)
        binding.tvBonusStatus.text = getString(R.string.brand_bonus_ad_loading)
        adAttemptId = UUID.randomUUID().toString()
        // With no loaded state this is 0.0, so any positive balance afterwards counts as credit.
        adBalanceBefore = bonusState?.bonusBalance ?: 0.0
        trackBonusAd("bonus_ad_requested")
        AppodealManager.showAd(this, userId, object : AppodealRewardCallbacks {
            override fun onAdLoaded() {
                trackBonusAd("bonus_ad_loaded")
                binding.tvBonusStatus.text = getString(R.string.brand_bonus_ad_loaded_showing)
                // A loaded ad is shown right away.
                AppodealManager.showLoaded(this@BonusActivity)
            }
            override fun onAdShown() {
                setAdLoading(false)
                trackBonusAd("bonus_ad_shown")
                binding.tvBonusStatus.text = getString(R.string.brand_bonus_ad_showing)
            }
            override fun onRewarded() {
                setAdLoading(false)
                binding.tvBonusStatus.text = ""
                trackBonusAd("bonus_ad_rewarded")
                // Copies the attempt id and starting balance into locals, so the poll compares
                // against this attempt even if a new request overwrites the fields.
                val attemptId = adAttemptId
                val before = adBalanceBefore
                lifecycleScope.launch {
                    // Poll the server until the rewarded credit shows up in the balance.
                    for (delayMs in listOf(3_000L, 7_000L, 20_000L)) {
                        delay(delayMs)
                        val state = runCatching { BackendAuthManager.fetchBonusState() }.getOrNull()
                        if (state != null && state.bonusBalance > before) {
                            // Only the current attempt logs the credit event, but loadState runs
                            // either way.
                            if (adAttemptId == attemptId) {
                                trackBonusAd("bonus_credit_observed")
                            }
                            loadState()
                            return@launch
                        }
                    }
                    // After three checks with no higher balance, the pending message appears only
                    // if no newer attempt has started.
                    if (adAttemptId == attemptId) {
                        trackBonusAd("bonus_credit_unconfirmed", "server_credit_not_observed")
                        binding.tvBonusStatus.text = getString(R.string.brand_bonus_credit_pending)
                    }
                }
                // A separate reload after 3 seconds refreshes the screen whether or not the poll
                // confirms the credit.
                lifecycleScope.launch {
                    delay(3_000)
                    loadState()
                }
            }
            override fun onAdFailedToLoad() {
                setAdLoading(false)
                trackBonusAd("bonus_ad_failed", "load_or_show_failed")
                binding.tvBonusStatus.text = getString(R.string.brand_bonus_ad_unavailable)
            }
            override fun onAdClosed() {
                setAdLoading(false)
                trackBonusAd("bonus_ad_closed")
                binding.tvBonusStatus.text = getString(R.string.brand_bonus_ad_closed_not_rewarded)
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any pending ad request once the activity is destroyed.
        AppodealManager.cancelAdRequest()
    }

    private fun spendBonus() {
        val amount = binding.etBonusAmount.text?.toString()?.toIntOrNull() ?: 0
        val state = bonusState
        // The amount must cover at least one day: at rate 10, 9 is rejected and 25 is allowed, and
        // the server's charged amount is shown afterwards.
        if (amount < (state?.dayCostBonus ?: 10)) {
            binding.tvBonusStatus.text = getString(R.string.brand_bonus_amount_error)
            return
        }
        // A key id that does not parse as Int counts as no key, which blocks extend mode.
        val keyId = selectedKey?.id?.toIntOrNull()
        if (mode == "extend" && keyId == null) {
            binding.tvBonusStatus.text = getString(R.string.brand_renew_select_key)
            return
        }
        showLoading()
        lifecycleScope.launch {
            runCatching {
                // New-key mode always sends a null key id.
                BackendAuthManager.spendBonusDays(
                    amount,
                    if (mode == "new") "new" else "extend",
                    if (mode == "new") null else selectedKey?.id?.toIntOrNull(),
                )
            }.onSuccess { result ->
                    hideLoading()
                    val successMessage = getString(
                        R.string.brand_bonus_spent_success,
                        result.daysAdded,
                        result.chargedBonus,
                    )
                    binding.tvBonusStatus.text = successMessage
                    this@BonusActivity.toastSuccess(successMessage)
                    // Sets the one-time forced bootstrap refresh flag before reloading, so the
                    // next state load picks up the changed keys.
                    MmkvManager.encodeSettings("pref_force_bootstrap_refresh_once", true)
                    loadState()
                }
                .onFailure {
                    hideLoading()
                    // Server errors go through toBonusErrorMessage, so raw codes are never shown
                    // to the user.
                    binding.tvBonusStatus.text = toBonusErrorMessage(it.message)
                }
        }
    }
}
