/*
 * Lists support tickets with open ones first and passes the tapped ticket to the onClick callback.
 * submit sorts the incoming tickets into the adapter's own list and then rebinds every row. Each
 * holder shows the subject, an open or closed status chip, an id and time line, and an unread
 * badge.
 */
package com.belvetec.ang.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.belvetec.ang.R
import com.belvetec.ang.auth.SupportTicket
import com.belvetec.ang.databinding.ItemSupportTicketBinding

class SupportTicketAdapter(
    private val onClick: (SupportTicket) -> Unit,
) : RecyclerView.Adapter<SupportTicketAdapter.SupportTicketViewHolder>() {
    private val items = mutableListOf<SupportTicket>()

    /**
     * Open tickets (case ignored) come first, then newer updatedAt by plain string order, then
     * higher id. A null updatedAt becomes "", so it sorts after any set value among tickets of the
     * same status. String order matches time order only for formats that sort lexically.
     */
    fun submit(tickets: List<SupportTicket>) {
        items.clear()
        items.addAll(
            tickets.sortedWith(
                compareByDescending<SupportTicket> { it.status.equals("open", ignoreCase = true) }
                    .thenByDescending { it.updatedAt.orEmpty() }
                    .thenByDescending { it.id },
            ),
        )
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SupportTicketViewHolder {
        val binding = ItemSupportTicketBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return SupportTicketViewHolder(binding)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: SupportTicketViewHolder, position: Int) {
        holder.bind(items[position], onClick)
    }

    class SupportTicketViewHolder(
        private val binding: ItemSupportTicketBinding,
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: SupportTicket, onClick: (SupportTicket) -> Unit) {
            val context = binding.root.context
            // Any status other than "open" gets the closed label, background and colour.
            val isOpen = item.status.equals("open", ignoreCase = true)
            binding.tvSubject.text = item.subject
            binding.tvStatus.text = context.getString(
                if (isOpen) R.string.brand_support_status_open else R.string.brand_support_status_closed,
            )
            binding.tvStatus.background = ContextCompat.getDrawable(
                context,
                if (isOpen) R.drawable.bg_support_status_open else R.drawable.bg_support_status_closed,
            )
            binding.tvStatus.setTextColor(
                ContextCompat.getColor(
                    context,
                    if (isOpen) R.color.brand_success else R.color.brand_text_muted,
                ),
            )
            // The time falls back from updatedAt to createdAt, and then to "-" when both are null.
            binding.tvMeta.text = context.getString(
                R.string.brand_support_meta,
                item.id,
                item.updatedAt ?: item.createdAt ?: "-",
            )
            // The badge shows only for a count above zero, but its plural text is set either way.
            binding.tvUnread.visibility = if (item.unreadCount > 0) View.VISIBLE else View.GONE
            binding.tvUnread.text = context.resources.getQuantityString(
                R.plurals.brand_support_unread_count,
                item.unreadCount,
                item.unreadCount,
            )
            // The listener is replaced on each bind, so a recycled card reports the ticket it now
            // shows.
            binding.cardRoot.setOnClickListener { onClick(item) }
        }
    }
}
