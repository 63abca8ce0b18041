/*
 * Shows a six-character login code from BackendAuthManager with a live expiry countdown that
 * refreshes the code on its own. onCreate shows a placeholder and then binds any cached code.
 * onResume then fetches a code, resumes the countdown or forces a refresh. loadCode is the single
 * fetch path. bindCode validates and stores the code and its expiry, then startCountdown ticks
 * each second and triggers a forced fetch once time runs out. When a fetch fails and no code is
 * left, scheduleRetryIfNeeded tries again after five seconds. onPause cancels both jobs, and
 * onResume starts them again.
 */
package com.belvetec.ang.ui

import android.os.Bundle
import android.view.View
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.belvetec.ang.R
import com.belvetec.ang.auth.AppLoginCode
import com.belvetec.ang.auth.BackendAuthManager
import com.belvetec.ang.databinding.ActivityAppCodeBinding
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit

class AppCodeActivity : BaseActivity() {
    private val binding by lazy { ActivityAppCodeBinding.inflate(layoutInflater) }

    /**
     * A null code means no valid code is on screen. bindCode sets it together with the expiry, and
     * showCodePlaceholder clears both.
     */
    private var currentCodeValue: String? = null
    private var currentExpiresAtMillis: Long? = null
    private var countdownJob: Job? = null
    private var retryJob: Job? = null
    /**
     * loadInFlight drops overlapping loadCode calls. autoRefreshInFlight keeps the countdown from
     * starting a second expiry refresh before a fetch finishes.
     */
    private var loadInFlight = false
    private var autoRefreshInFlight = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewWithToolbar(
            childView = binding.root,
            showHomeAsUp = true,
            title = getString(R.string.brand_app_code_title),
        )

        binding.btnRefreshCode.apply {
            visibility = View.VISIBLE
            setOnClickListener {
                // A manual tap clears the auto-refresh flag and shows the spinner only when no
                // code is displayed.
                autoRefreshInFlight = false
                loadCode(forceRefresh = true, showSpinner = currentCodeValue.isNullOrBlank())
            }
        }
        showCodePlaceholder()
        BackendAuthManager.readCachedAppLoginCode()?.let { bindCode(it) }
    }

    override fun onResume() {
        super.onResume()
        val now = System.currentTimeMillis()
        // A missing expiry counts as 0, so a code without one is treated as expired and refreshed.
        val expiresAt = currentExpiresAtMillis ?: 0L
        when {
            currentCodeValue.isNullOrBlank() -> loadCode(forceRefresh = false, showSpinner = true)
            expiresAt > now -> startCountdown()
            else -> loadCode(forceRefresh = true, showSpinner = false)
        }
    }

    override fun onPause() {
        countdownJob?.cancel()
        retryJob?.cancel()
        super.onPause()
    }

    private fun loadCode(forceRefresh: Boolean, showSpinner: Boolean) {
        if (loadInFlight) {
            return
        }
        loadInFlight = true
        // The spinner never covers a code that is already visible.
        if (showSpinner && currentCodeValue.isNullOrBlank()) {
            showLoading()
        }
        lifecycleScope.launch {
            runCatching {
                BackendAuthManager.fetchAppLoginCode(forceRefresh = forceRefresh)
            }.onSuccess { appCode ->
                hideLoading()
                loadInFlight = false
                autoRefreshInFlight = false
                // A successful fetch cancels any pending retry.
                retryJob?.cancel()
                bindCode(appCode)
            }.onFailure { error ->
                hideLoading()
                loadInFlight = false
                autoRefreshInFlight = false
                // A code whose time has passed, or which has no expiry, is replaced by the
                // placeholder so that a stale code is not left on screen.
                val hasExpiredCode = !currentCodeValue.isNullOrBlank() && (currentExpiresAtMillis ?: 0L) <= System.currentTimeMillis()
                if (currentCodeValue.isNullOrBlank() || hasExpiredCode) {
                    showCodePlaceholder()
                }
                // A retry is scheduled only when no code remains after the failure.
                scheduleRetryIfNeeded()
                toastResolvedError(error)
            }
        }
    }

    private fun bindCode(appCode: AppLoginCode) {
        // Whitespace is removed, so "123 456" becomes "123456".
        val normalizedCode = appCode.code.filterNot { it.isWhitespace() }
        // A code must have six characters and must not consist of zeros only
        if (normalizedCode.length != 6 || normalizedCode.all { it == '0' }) {
            showCodePlaceholder()
            return
        }
        currentCodeValue = normalizedCode
        val now = System.currentTimeMillis()
        // expiresAtEpochMillis takes precedence, and a positive expiresInSeconds is the fallback.
        // The result is capped at three minutes from now. For example, 600 seconds gives
        // now+600000, which is capped to now+180000. With neither value the expiry is null, and
        // the countdown at once shows the code as expired and refreshes it.
        val resolvedExpiresAt = appCode.expiresAtEpochMillis
            ?: appCode.expiresInSeconds?.takeIf { it > 0 }?.let { now + it * 1000L }
        currentExpiresAtMillis = resolvedExpiresAt?.coerceAtMost(
            now + APP_CODE_DISPLAY_TTL_MILLIS
        )
        // "123456" is shown as "123 456".
        binding.tvCodeValue.text = normalizedCode.chunked(3).joinToString(separator = " ")
        binding.tvCodeHint.text = getString(R.string.brand_app_code_hint)
        binding.tvExpiresValue.isVisible = true
        startCountdown()
    }

    private fun showCodePlaceholder() {
        currentCodeValue = null
        currentExpiresAtMillis = null
        binding.tvCodeValue.text = "--- ---"
        binding.tvExpiresValue.isVisible = true
        binding.tvExpiresValue.text = getString(R.string.brand_app_code_refresh_needed)
        binding.tvCodeHint.text = getString(R.string.brand_app_code_hint)
    }

    private fun startCountdown() {
        // Cancelling the old job keeps a single ticker running.
        countdownJob?.cancel()
        countdownJob = lifecycleScope.launch {
            while (isActive) {
                val expiresAtMillis = currentExpiresAtMillis
                // Whole seconds are rounded down: 2500 ms gives 2, while 999 ms gives 0 and counts
                // as expired. A null expiry also gives 0.
                val remainingSeconds = ((expiresAtMillis?.minus(System.currentTimeMillis())?.div(1000L)) ?: 0L)
                    .coerceAtLeast(0L)
                if (remainingSeconds <= 0L) {
                    binding.tvExpiresValue.isVisible = true
                    binding.tvExpiresValue.text = getString(R.string.brand_app_code_expired)
                    if (!autoRefreshInFlight) {
                        autoRefreshInFlight = true
                        loadCode(forceRefresh = true, showSpinner = false)
                    }
                    // The loop stops at expiry. A successful refresh starts a new countdown
                    // through bindCode.
                    return@launch
                }
                binding.tvExpiresValue.isVisible = true
                binding.tvExpiresValue.text = formatRemainingSeconds(remainingSeconds)
                delay(1000)
            }
        }
    }

    private fun scheduleRetryIfNeeded() {
        if (!currentCodeValue.isNullOrBlank()) {
            return
        }
        // Only one pending retry exists at a time.
        retryJob?.takeIf { it.isActive }?.let { return }
        retryJob = lifecycleScope.launch {
            delay(5000)
            // The state is checked again after the delay, because a code may have arrived in the
            // meantime.
            if (isFinishing || isDestroyed || currentCodeValue.isNullOrBlank().not()) {
                return@launch
            }
            loadCode(forceRefresh = true, showSpinner = false)
        }
    }

    private fun formatRemainingSeconds(totalSeconds: Long): String {
        val minutes = totalSeconds / 60L
        // For example, 125 seconds gives 2 minutes and 5 seconds.
        val seconds = totalSeconds - TimeUnit.MINUTES.toSeconds(minutes)
        return getString(R.string.brand_app_code_expires_value, minutes, seconds)
    }

    companion object {
        /**
         * The longest time a code is shown: 180000 ms.
         */
        private const val APP_CODE_DISPLAY_TTL_MILLIS = 3 * 60_000L
    }
}
