/*
 * Runs a prize-wheel screen. On every resume it loads the spin status and bonus balance from the
 * backend, draws the dial from the server's segments, and keeps the spin button label current.
 * State lives in activity fields: canSpinFromServer and nextSpinAtEpochMillis feed the button
 * label and a one-second cooldown loop, and isSpinning blocks repeat taps. A spin asks the backend
 * for the prize first; landOnPrize then turns the dial to the matching segment, shows the prize
 * card after the animation, and reloads status. The reminder switch and the promo-code copy are
 * separate actions, each with its own flag or view.
 */
package com.belvetec.ang.ui

import android.animation.ValueAnimator
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.belvetec.ang.R
import com.belvetec.ang.auth.BackendAuthManager
import com.belvetec.ang.auth.WheelDialSegment
import com.belvetec.ang.auth.WheelPrize
import com.belvetec.ang.auth.WheelStatus
import com.belvetec.ang.databinding.ActivityWheelBinding
import com.belvetec.ang.extension.toastSuccess
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale
import kotlin.math.abs

class WheelActivity : BaseActivity() {
    private val binding by lazy { ActivityWheelBinding.inflate(layoutInflater) }

    private val colorWhite by lazy { ContextCompat.getColor(this, android.R.color.white) }
    private val colorSurfaceAlt by lazy { ContextCompat.getColor(this, R.color.brand_surface_alt) }
    private val colorSuccess by lazy { ContextCompat.getColor(this, R.color.brand_success) }
    private val colorBlue by lazy { ContextCompat.getColor(this, R.color.brand_blue) }
    private val colorWarning by lazy { ContextCompat.getColor(this, R.color.brand_warning) }
    private val colorWarningSoft by lazy { ContextCompat.getColor(this, R.color.brand_warning_soft) }
    private val colorTextMuted by lazy { ContextCompat.getColor(this, R.color.brand_text_muted) }

    /**
     * Starts as the built-in list so the dial can be drawn before the first status arrives.
     * bindStatus replaces it only with a non-empty server list, so it is never empty and the
     * division in landOnPrize is safe from zero.
     */
    private var dialSegments = FALLBACK_SEGMENTS
    /**
     * Null means no next-spin time. In that case startCooldownTimer does nothing, and the label
     * shows the unavailable text unless spinning is allowed.
     */
    private var nextSpinAtEpochMillis: Long? = null
    private var canSpinFromServer: Boolean = false
    private var reminderEnabled: Boolean = false
    /**
     * Blocks overlapping reminder requests. bindReminderSwitch also uses it to disable the switch
     * while a request is pending.
     */
    private var reminderToggleInProgress: Boolean = false
    private var isSpinning = false
    /**
     * Grows across spins and is never wrapped to 0..360. landOnPrize sets it to the end angle as
     * the animation starts.
     */
    private var currentRotation = 0f

    private var cooldownJob: Job? = null
    private var expiryJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewWithToolbar(binding.root, true, "")

        binding.wheelDial.setSegments(dialSegments.mapIndexed { index, segment -> toViewSegment(index, segment) })

        binding.btnSpin.setOnClickListener { spin() }

        binding.switchWheelRemind.setOnCheckedChangeListener { buttonView, checked ->
            if (!buttonView.isPressed) return@setOnCheckedChangeListener
            toggleReminder(checked)
        }

        binding.btnCopyCode.setOnClickListener { copyPromoCode() }

        binding.btnBonuses.setOnClickListener {
            startActivity(Intent(this, BonusActivity::class.java))
        }

        binding.cardHistory.setOnClickListener {
            startActivity(Intent(this, WheelHistoryActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, so coming back from the bonus or history screen shows fresh
        // status and balance.
        loadStatus()
        loadBonusBalance()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the two countdown loops, which update views once a second.
        cooldownJob?.cancel()
        expiryJob?.cancel()
    }

    private fun loadStatus() {
        showLoading()
        // bindStatus runs only on success. After a failure the previous flags, dial and card stay
        // as they were, and a toast shows the resolved error or the generic wheel error.
        lifecycleScope.launch {
            runCatching { BackendAuthManager.fetchWheelStatus() }
                .onSuccess {
                    hideLoading()
                    bindStatus(it)
                }
                .onFailure {
                    hideLoading()
                    toastResolvedError(it, R.string.brand_wheel_error_generic)
                }
        }
    }

    private fun loadBonusBalance() {
        lifecycleScope.launch {
            runCatching { BackendAuthManager.fetchBonusState() }
                .onSuccess { bonus ->
                    if (bonus != null) {
                        // The balance is cut to a whole number by toInt. A null result or a
                        // failure leaves the existing text unchanged, because no failure branch is
                        // set.
                        binding.tvCurrentBonus.text = getString(R.string.brand_wheel_bonus_amount, bonus.bonusBalance.toInt())
                    }
                }
        }
    }

    private fun bindStatus(status: WheelStatus) {
        nextSpinAtEpochMillis = status.nextSpinAtEpochMillis
        canSpinFromServer = status.canSpin
        reminderEnabled = status.reminderEnabled

        // Redraws the dial only for a non-empty list that differs under != from the current one.
        // An empty server list keeps the segments already on screen.
        if (status.segments.isNotEmpty() && status.segments != dialSegments) {
            dialSegments = status.segments
            binding.wheelDial.setSegments(dialSegments.mapIndexed { index, segment -> toViewSegment(index, segment) })
        }

        updateSpinButtonLabel()
        bindReminderSwitch()
        // Must run after the fields above are set, because it reads canSpinFromServer and
        // nextSpinAtEpochMillis.
        startCooldownTimer()

        val pendingPrize = status.pendingPrize
        if (pendingPrize != null) {
            bindPendingPrize(pendingPrize)
        } else {
            binding.cardPendingPrize.visibility = View.GONE
            // Cancels any running expiry countdown so it cannot later overwrite the text or hide
            // the card.
            expiryJob?.cancel()
        }
    }

    private fun updateSpinButtonLabel() {
        val base = getString(R.string.brand_wheel_spin_button)
        // isSpinning takes priority over the server flag. If a spin is not allowed, a next time
        // 90,000 ms away shows the countdown 00:01:30. A null or past time shows the unavailable
        // text.
        binding.btnSpin.text = when {
            isSpinning -> getString(R.string.brand_wheel_opening)
            canSpinFromServer -> base
            else -> {
                val remaining = nextSpinAtEpochMillis?.let { it - System.currentTimeMillis() } ?: -1L
                if (remaining > 0) {
                    "$base\n${getString(R.string.brand_wheel_available_in, formatDuration(remaining))}"
                } else {
                    "$base\n${getString(R.string.brand_wheel_unavailable)}"
                }
            }
        }
    }

    private fun bindReminderSwitch() {
        binding.switchWheelRemind.isEnabled = !reminderToggleInProgress
        // Assigns only when the value differs, which avoids needless listener calls. Those calls
        // would be ignored anyway because isPressed is false.
        if (binding.switchWheelRemind.isChecked != reminderEnabled) {
            binding.switchWheelRemind.isChecked = reminderEnabled
        }
    }

    private fun toggleReminder(enabled: Boolean) {
        // Ignores changes while a request is pending, and changes that match the stored value.
        if (reminderToggleInProgress || enabled == reminderEnabled) return
        reminderToggleInProgress = true
        binding.switchWheelRemind.isEnabled = false

        lifecycleScope.launch {
            runCatching { BackendAuthManager.setWheelReminderEnabled(enabled) }
                .onSuccess {
                    reminderToggleInProgress = false
                    reminderEnabled = enabled
                    bindReminderSwitch()
                    if (enabled) toastSuccess(R.string.brand_wheel_remind_confirmed)
                }
                .onFailure {
                    // reminderEnabled keeps its old value, so the rebind flips the switch back to
                    // what the server last confirmed.
                    reminderToggleInProgress = false
                    bindReminderSwitch()
                    toastResolvedError(it, R.string.brand_wheel_error_generic)
                }
        }
    }

    private fun startCooldownTimer() {
        cooldownJob?.cancel()
        // No loop runs without a target time or when a spin is already allowed.
        val target = nextSpinAtEpochMillis ?: return
        if (canSpinFromServer) return

        cooldownJob = lifecycleScope.launch {
            while (true) {
                val remaining = target - System.currentTimeMillis()
                if (remaining <= 0) {
                    // Allows spinning locally once the target passes, without a new status
                    // request.
                    canSpinFromServer = true
                    updateSpinButtonLabel()
                    break
                }
                updateSpinButtonLabel()
                delay(1000L)
            }
        }
    }

    private fun bindPendingPrize(prize: WheelPrize, reveal: Boolean = false) {
        binding.cardPendingPrize.visibility = View.VISIBLE
        // Reveal plays a scale-up with overshoot from 85%. Otherwise alpha and scale are reset in
        // case an earlier reveal was cut short.
        if (reveal) {
            binding.cardPendingPrize.animate().cancel()
            binding.cardPendingPrize.alpha = 0f
            binding.cardPendingPrize.scaleX = 0.85f
            binding.cardPendingPrize.scaleY = 0.85f
            binding.cardPendingPrize.animate()
                .alpha(1f).scaleX(1f).scaleY(1f)
                .setDuration(380)
                .setInterpolator(OvershootInterpolator(1.6f))
                .start()
        } else {
            binding.cardPendingPrize.alpha = 1f
            binding.cardPendingPrize.scaleX = 1f
            binding.cardPendingPrize.scaleY = 1f
        }
        // Posted so the card has been laid out and top is measured. It scrolls so the card sits
        // one screen-padding below the top edge.
        if (reveal) binding.cardPendingPrize.post {
            binding.scrollWheel.smoothScrollTo(0, binding.cardPendingPrize.top
                    - resources.getDimensionPixelSize(R.dimen.brand_screen_horizontal_padding))
        }
        binding.tvPrizeDescription.text = describePrize(prize)

        // The row appears only for a promo prize with a non-blank code. copyPromoCode reads the
        // code back from tvPromoCode.
        val showPromoRow = prize.prizeType == "promo" && !prize.promoCode.isNullOrBlank()
        binding.layoutPromoRow.visibility = if (showPromoRow) View.VISIBLE else View.GONE
        binding.tvPromoHint.visibility = if (showPromoRow) View.VISIBLE else View.GONE
        if (showPromoRow) {
            binding.tvPromoCode.text = prize.promoCode
        }

        val expiresAt = prize.expiresAtEpochMillis
        expiryJob?.cancel()
        if (expiresAt == null) {
            binding.tvPrizeExpires.text = ""
            return
        }

        expiryJob = lifecycleScope.launch {
            while (true) {
                val remaining = expiresAt - System.currentTimeMillis()
                // Once the prize expires, the card is hidden locally until the next status load
                // decides again.
                if (remaining <= 0) {
                    binding.tvPrizeExpires.text = getString(R.string.brand_wheel_expired)
                    binding.cardPendingPrize.visibility = View.GONE
                    break
                }
                binding.tvPrizeExpires.text = getString(R.string.brand_wheel_expires_in, formatDuration(remaining))
                delay(1000L)
            }
        }
    }

    /**
     * A days prize that carries a bonusAmount uses the days-bonus text with that amount. Otherwise
     * it shows the day count, or 0 when missing. Any unknown type falls back to the empty-result
     * text.
     */
    private fun describePrize(prize: WheelPrize): String = when (prize.prizeType) {
        "days" -> prize.bonusAmount?.let { bonus ->
            getString(R.string.brand_wheel_result_days_bonus, bonus.toInt())
        } ?: getString(R.string.brand_wheel_result_days, prize.daysAmount ?: 0)
        "bonus" -> getString(R.string.brand_wheel_result_bonus, (prize.bonusAmount ?: 0.0).toInt())
        "promo" -> getString(R.string.brand_wheel_result_promo, (prize.discountPercent ?: 0.0).toInt())
        else -> getString(R.string.brand_wheel_result_empty)
    }

    private fun formatDuration(millis: Long): String {
        // Integer division truncates, and hours do not wrap at 24. For example, 93,784,000 ms is
        // 93,784 s, which gives 26:03:04. Locale.US keeps the digits ASCII.
        val totalSeconds = millis / 1000
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60
        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds)
    }

    private fun copyPromoCode() {
        val code = binding.tvPromoCode.text?.toString().orEmpty()
        // Does nothing when no code is shown.
        if (code.isBlank()) return
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("promo_code", code))
        toastSuccess(R.string.brand_wheel_code_copied)
    }

    private fun toViewSegment(index: Int, segment: WheelDialSegment): WheelDialView.Segment {
        // Segments of 180 days or more get the soft warning background and the warning accent.
        // Other backgrounds alternate by index: index 3 gives colorSurfaceAlt, index 4 gives
        // colorWhite.
        val longDays = segment.category == "days" && (segment.days ?: 0) >= 180
        val bgColor = when {
            longDays -> colorWarningSoft
            index % 2 == 0 -> colorWhite
            else -> colorSurfaceAlt
        }
        val accentColor = when (segment.category) {
            "days" -> if (longDays) colorWarning else colorSuccess
            "bonus" -> colorWarning
            "promo" -> colorBlue
            else -> colorTextMuted
        }
        val lines = listOf(
            when (segment.category) {
                "days" -> {
                    val days = segment.days ?: 0
                    // 360 or more days shows the one-year label, 180 to 359 the six-month label,
                    // and anything less the numeric day label.
                    when {
                        days >= 360 -> getString(R.string.brand_wheel_card_days_1y)
                        days >= 180 -> getString(R.string.brand_wheel_card_days_6mo)
                        else -> getString(R.string.brand_wheel_card_days, days)
                    }
                }
                "bonus" -> getString(R.string.brand_wheel_card_bonus, (segment.amount ?: 0.0).toInt())
                "promo" -> getString(R.string.brand_wheel_card_discount, (segment.discountPercent ?: 0.0).toInt())
                else -> getString(R.string.brand_wheel_card_empty)
            }
        )
        return WheelDialView.Segment(lines, bgColor, accentColor)
    }

    private fun segmentIndexForPrize(prize: WheelPrize): Int {
        // Picks, among segments of the prize's category, the one whose value is nearest the prize
        // value. With the built-in list, a promo of 12% gives differences 7, 2, 6 and 23, so the
        // 10% segment at index 4 wins. On a tie minBy keeps the first match.
        val matches = dialSegments.withIndex().filter { it.value.category == prize.prizeType }
        // No segment of the prize's category: use the first "empty" segment, or index 0
        if (matches.isEmpty()) return dialSegments.indexOfFirst { it.category == "empty" }.coerceAtLeast(0)
        val best = when (prize.prizeType) {
            "promo" -> matches.minBy { abs((it.value.discountPercent ?: 0.0) - (prize.discountPercent ?: 0.0)) }
            "bonus" -> matches.minBy { abs((it.value.amount ?: 0.0) - (prize.bonusAmount ?: 0.0)) }
            "days" -> matches.minBy { abs((it.value.days ?: 0) - (prize.daysAmount ?: 0)) }
            else -> matches.first()
        }
        return best.index
    }

    private fun spin() {
        // Taps are ignored while spinning or while the server flag is false. The cooldown loop is
        // stopped so it cannot change the flag during the spin.
        if (isSpinning || !canSpinFromServer) return
        isSpinning = true
        updateSpinButtonLabel()
        cooldownJob?.cancel()

        lifecycleScope.launch {
            runCatching { BackendAuthManager.spinWheel() }
                .onSuccess { prize -> landOnPrize(prize) }
                .onFailure {
                    // Restores the button. canSpinFromServer stays true, so the user can tap again
                    // straight away.
                    isSpinning = false
                    updateSpinButtonLabel()
                    toastResolvedError(it, R.string.brand_wheel_error_generic)
                }
        }
    }

    private fun landOnPrize(prize: WheelPrize) {
        // Turning the dial by -index × segmentAngle brings that segment to where index 0 sits at
        // zero rotation. With 10 segments the angle is 36°, and index 4 gives targetMod (-144 %
        // 360 + 360) % 360 = 216.
        val segmentAngle = 360f / dialSegments.size
        val targetMod =
            ((-segmentIndexForPrize(prize) * segmentAngle) % 360f + 360f) % 360f
        val startRotation = currentRotation

        val currentMod = ((startRotation % 360f) + 360f) % 360f
        var delta = targetMod - currentMod
        // Keeps delta in 0..360 so the dial always turns forward. From a rotation of 100°, the
        // delta is 116 and the end angle is 100 + 116 + 2160 = 2376.
        if (delta < 0) delta += 360f

        val endRotation = startRotation + delta + EXTRA_FULL_SPINS * 360f

        val animator = ValueAnimator.ofFloat(startRotation, endRotation).apply {
            duration = SPIN_DURATION_MS
            interpolator = DecelerateInterpolator(2.2f)
            addUpdateListener { binding.wheelDial.rotationDegrees = it.animatedValue as Float }
        }
        animator.start()
        // Set when the animation starts rather than when it ends, so the next spin's maths starts
        // from the final angle.
        currentRotation = endRotation

        lifecycleScope.launch {
            // The extra 150 ms lets the dial settle before the prize appears. The check skips view
            // updates on a closing screen.
            delay(SPIN_DURATION_MS + 150L)
            if (isFinishing || isDestroyed) return@launch

            isSpinning = false
            // The spin is used: no other until the status below says the server allows one.
            canSpinFromServer = false
            updateSpinButtonLabel()
            // An empty prize gets only a toast. Every other prize opens the card with the reveal
            // animation.
            if (prize.prizeType == "empty") {
                toastSuccess(describePrize(prize))
                binding.cardPendingPrize.visibility = View.GONE
            } else {
                bindPendingPrize(prize, reveal = true)
            }
            // Reloads so the server's real canSpin, next-spin time and pending prize replace the
            // local guesses made above.
            loadStatus()
            loadBonusBalance()
        }
    }

    companion object {
        private const val SPIN_DURATION_MS = 4200L
        /**
         * Added on top of the partial turn, so every spin turns 2160° plus 0 to 360° more.
         */
        private const val EXTRA_FULL_SPINS = 6f

        /**
         * Ten segments, used until the server sends a non-empty list. segmentIndexForPrize and
         * landOnPrize work on this order when no server list has been applied.
         */
        private val FALLBACK_SEGMENTS = listOf(
            WheelDialSegment("empty", null, null, null),
            WheelDialSegment("bonus", 1.0, null, null),
            WheelDialSegment("promo", null, 5.0, null),
            WheelDialSegment("bonus", 2.0, null, null),
            WheelDialSegment("promo", null, 10.0, null),
            WheelDialSegment("bonus", 4.0, null, null),
            WheelDialSegment("promo", null, 18.0, null),
            WheelDialSegment("days", null, null, 7),
            WheelDialSegment("promo", null, 35.0, null),
            WheelDialSegment("days", null, null, 360),
        )
    }
}
