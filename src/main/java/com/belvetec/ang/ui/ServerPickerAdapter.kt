/*
 * Shows server entries in a RecyclerView, marks the row whose guid equals the stored selection,
 * and reports taps through the onClick callback. Callers replace the whole list with submit, then
 * each bind compares the row's guid with that selection and passes the item, flag and callback to
 * the view holder.
 */
package com.belvetec.ang.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.belvetec.ang.databinding.ItemServerPickerBinding

class ServerPickerAdapter(
    private val onClick: (ServerPickerItem) -> Unit
) : RecyclerView.Adapter<ServerPickerAdapter.ServerViewHolder>() {
    private val items = mutableListOf<ServerPickerItem>()
    /**
     * Null, or an id matching no item's guid, leaves every row without the selected marker.
     */
    private var selectedGuid: String? = null

    fun submit(serverItems: List<ServerPickerItem>, selectedId: String?) {
        items.clear()
        items.addAll(serverItems)
        selectedGuid = selectedId
        // A full refresh is needed because both the rows and the selection may change in one call.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ServerViewHolder {
        val binding = ItemServerPickerBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return ServerViewHolder(binding)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ServerViewHolder, position: Int) {
        holder.bind(items[position], items[position].guid == selectedGuid, onClick)
    }

    class ServerViewHolder(
        private val binding: ItemServerPickerBinding
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(
            item: ServerPickerItem,
            isSelected: Boolean,
            onClick: (ServerPickerItem) -> Unit
        ) {
            binding.tvTitle.text = item.title
            binding.tvSubtitle.text = item.subtitle
            binding.tvSelected.isVisible = isSelected
            binding.cardRoot.setOnClickListener { onClick(item) }
        }
    }
}
