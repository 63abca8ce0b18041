/*
 * Displays past wheel spins fetched from the backend. On creation the screen installs its layout
 * with a toolbar and starts the fetch in a coroutine tied to the activity's lifecycle. A
 * successful fetch rebuilds the row list from scratch, formatting each entry's prize text and spin
 * time. A failure hides the loading state and shows an error toast.
 */
package com.belvetec.ang.ui

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.belvetec.ang.R
import com.belvetec.ang.auth.BackendAuthManager
import com.belvetec.ang.auth.WheelHistoryEntry
import com.belvetec.ang.databinding.ActivityWheelHistoryBinding
import com.belvetec.ang.databinding.ItemWheelHistoryRowBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Shows previous wheel spin entries fetched from the backend.
 */
class WheelHistoryActivity : BaseActivity() {

    private val binding by lazy { ActivityWheelHistoryBinding.inflate(layoutInflater) }

    /**
     * Lazy, so the default locale is read on first use; the pattern renders, for example, "3 Mar,
     * 14:05".
     */
    private val dateFormat by lazy {
        SimpleDateFormat("d MMM, HH:mm", Locale.getDefault())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewWithToolbar(
            binding.root,
            true,
            getString(R.string.brand_wheel_history_title)
        )

        loadHistory()
    }

    private fun loadHistory() {
        showLoading()
        lifecycleScope.launch {
            runCatching { BackendAuthManager.fetchWheelHistory() }
                .onSuccess { entries ->
                    hideLoading()
                    bindEntries(entries)
                }
                .onFailure {
                    hideLoading()
                    toastResolvedError(it, R.string.brand_wheel_error_generic)
                }
        }
    }

    private fun bindEntries(entries: List<WheelHistoryEntry>) {
        // Clearing old rows first keeps a repeated bind from appending duplicates.
        binding.layoutHistoryRows.removeAllViews()
        binding.tvEmptyHistory.isVisible = entries.isEmpty()
        binding.cardHistoryList.isVisible = entries.isNotEmpty()

        // A divider goes before every row except the first, so 3 entries give row, divider, row,
        // divider, row.
        entries.forEachIndexed { index, entry ->
            if (index > 0) {
                binding.layoutHistoryRows.addView(dividerView())
            }
            // Passing false for attachToRoot lets inflation use the parent's layout params, while
            // the row itself is added below.
            val rowBinding = ItemWheelHistoryRowBinding.inflate(
                layoutInflater,
                binding.layoutHistoryRows,
                false
            )
            rowBinding.tvEntryDescription.text = describeEntry(entry)
            // A null timestamp leaves the time text empty.
            rowBinding.tvEntryTime.text = entry.spunAtEpochMillis?.let { dateFormat.format(Date(it)) }.orEmpty()
            binding.layoutHistoryRows.addView(rowBinding.root)
        }
    }

    private fun dividerView(): View = View(this).apply {
        // Truncating the density gives roughly 1dp in whole pixels, so 2.75 becomes 2 px, and 0.75
        // would give 0 without the floor of 1.
        val heightPx = resources.displayMetrics.density.toInt().coerceAtLeast(1)
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx)
        setBackgroundColor(ContextCompat.getColor(context, R.color.md_theme_outlineVariant))
    }

    /**
     * An unknown prizeType falls to the empty-result text, and a missing amount shows as 0.
     */
    private fun describeEntry(entry: WheelHistoryEntry): String =
        when (entry.prizeType) {
            "promo" -> getString(
                R.string.brand_wheel_result_promo,
                entry.discountPercent?.toInt() ?: 0
            )
            "bonus" -> getString(
                R.string.brand_wheel_result_bonus,
                entry.bonusAmount?.toInt() ?: 0
            )
            "days" -> {
                val bonus = entry.bonusAmount
                // A bonus amount takes precedence over daysAmount, so an entry carrying both uses
                // the bonus string.
                if (bonus != null) {
                    getString(R.string.brand_wheel_result_days_bonus, bonus.toInt())
                } else {
                    getString(R.string.brand_wheel_result_days, entry.daysAmount ?: 0)
                }
            }
            else -> getString(R.string.brand_wheel_result_empty)
        }
}
