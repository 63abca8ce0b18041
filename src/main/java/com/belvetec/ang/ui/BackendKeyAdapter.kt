/*
 * Binds backend keys into selectable cards. submit replaces the whole list with a sorted copy and
 * stores the selected id; onBindViewHolder compares each item's id with it to show the selected
 * marker. KeyViewHolder formats server, status, expiry, device usage and an active badge, and
 * forwards card clicks to the onClick lambda from the constructor.
 */
package com.belvetec.ang.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.belvetec.ang.R
import com.belvetec.ang.auth.MobileKey
import com.belvetec.ang.databinding.ItemBackendKeyBinding
import com.belvetec.ang.util.Utils

class BackendKeyAdapter(
    private val onClick: (MobileKey) -> Unit
) : RecyclerView.Adapter<BackendKeyAdapter.KeyViewHolder>() {
    /**
     * Owned copy of the keys in display order; it is cleared and refilled on every submit.
     */
    private val items = mutableListOf<MobileKey>()
    private var selectedKeyId: String? = null

    fun submit(keys: List<MobileKey>, selectedId: String?) {
        items.clear()
        // Sort order: active keys first (descending puts true before false), then the selected id,
        // then title ignoring case. For example, active "b", inactive selected "x" and active "A"
        // end up as "A", "b", "x".
        items.addAll(keys.sortedWith(compareByDescending<MobileKey> { it.isActive }.thenByDescending { it.id == selectedId }.thenBy { it.title.lowercase() }))
        selectedKeyId = selectedId
        notifyDataSetChanged()
    }

    /**
     * This only moves the selected marker. The list is not re-sorted, so the new selection keeps
     * its old position.
     */
    fun updateSelectedKey(selectedId: String?) {
        selectedKeyId = selectedId
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): KeyViewHolder {
        val binding = ItemBackendKeyBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return KeyViewHolder(binding)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: KeyViewHolder, position: Int) {
        holder.bind(items[position], items[position].id == selectedKeyId, onClick)
    }

    class KeyViewHolder(private val binding: ItemBackendKeyBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: MobileKey, isSelected: Boolean, onClick: (MobileKey) -> Unit) {
            val context = binding.root.context
            binding.tvTitle.text = item.title
            binding.tvSelected.isVisible = isSelected
            // A null hostName shows the filter_config_all text instead.
            binding.tvServer.text = context.getString(R.string.brand_key_server_short, item.hostName ?: context.getString(R.string.filter_config_all))
            binding.tvStatus.text = context.getString(R.string.brand_key_status_short, item.statusText)
            // Keys without an expiry time still show the label, with "-" as its value.
            binding.tvExpire.text = item.expireAtEpochMillis?.let {
                context.getString(R.string.brand_key_expires_short, Utils.formatTimestamp(it))
            } ?: context.getString(R.string.brand_key_expires_short, "-")
            // Negative counts from the key are clamped to 0 before display.
            val usedDevices = item.usedDevices?.coerceAtLeast(0)
            val maxDevices = item.maxDevices
            // When availableDevices is absent, it is derived as max minus used, floored at 0: max
            // 5 and used 3 gives 2, and max 5 and used 7 gives 0. This is only done when max is
            // positive.
            val availableDevices = item.availableDevices?.coerceAtLeast(0)
                ?: if (usedDevices != null && maxDevices != null && maxDevices > 0) {
                    (maxDevices - usedDevices).coerceAtLeast(0)
                } else {
                    null
                }
            // The most detailed string whose inputs are present wins. A max of 0 or less counts as
            // no limit and falls through to the used or available branches.
            val deviceCountText = when {
                usedDevices != null && maxDevices != null && maxDevices > 0 && availableDevices != null ->
                    context.getString(R.string.brand_key_device_count_available, usedDevices, maxDevices, availableDevices)
                usedDevices != null && maxDevices != null && maxDevices > 0 ->
                    context.getString(R.string.brand_key_device_count, usedDevices, maxDevices)
                maxDevices != null && maxDevices > 0 ->
                    context.getString(R.string.brand_key_device_limit, maxDevices)
                usedDevices != null ->
                    context.getString(R.string.brand_key_device_used, usedDevices)
                availableDevices != null ->
                    context.getString(R.string.brand_key_device_available, availableDevices)
                else -> null
            }
            // A null or blank result collapses the row with isGone, so it takes no space.
            if (deviceCountText.isNullOrBlank()) {
                binding.tvDeviceCount.isGone = true
            } else {
                binding.tvDeviceCount.isVisible = true
                binding.tvDeviceCount.text = deviceCountText
            }
            // Text, background and text color all switch on isActive.
            binding.tvActiveState.text = if (item.isActive) context.getString(R.string.brand_key_active) else context.getString(R.string.brand_key_inactive)
            binding.tvActiveState.setBackgroundResource(if (item.isActive) R.drawable.bg_brand_badge_active else R.drawable.bg_brand_badge_inactive)
            binding.tvActiveState.setTextColor(context.getColor(if (item.isActive) R.color.brand_success else R.color.brand_text_muted))
            // The listener is set again on every bind, so a recycled holder forwards the item it
            // currently shows.
            binding.cardRoot.setOnClickListener { onClick(item) }
        }
    }
}
