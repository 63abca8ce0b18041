/*
 * Lists purchasable plans as cards and reports taps through onClick. submit replaces the whole
 * list, the selected id, the host name and the promo prices keyed by plan id, then redraws
 * everything. onBindViewHolder passes PlanViewHolder.bind each plan, whether its id matches the
 * selection, and its promo entry. bind then sets the title, the price, a struck-through original
 * price and the selection border.
 */
package com.belvetec.ang.ui

import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.belvetec.ang.R
import com.belvetec.ang.auth.MobilePlan
import com.belvetec.ang.auth.PromoPreviewPlan
import com.belvetec.ang.databinding.ItemPurchasePlanBinding

class PurchasePlanAdapter(
    private val onClick: (MobilePlan) -> Unit
) : RecyclerView.Adapter<PurchasePlanAdapter.PlanViewHolder>() {
    private val items = mutableListOf<MobilePlan>()
    private var selectedPlanId: Int? = null
    private var preferredHostName: String? = null
    private var promoPrices: Map<Int, PromoPreviewPlan> = emptyMap()

    fun submit(
        plans: List<MobilePlan>,
        selectedId: Int?,
        preferredHostName: String?,
        promoPrices: Map<Int, PromoPreviewPlan> = emptyMap()
    ) {
        items.clear()
        items.addAll(plans)
        selectedPlanId = selectedId
        // Stored trimmed and lowercased; a null stays null.
        this.preferredHostName = preferredHostName?.trim()?.lowercase()
        this.promoPrices = promoPrices
        // Full refresh, because the list and every piece of bound state may change together.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlanViewHolder {
        val binding = ItemPurchasePlanBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return PlanViewHolder(binding)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: PlanViewHolder, position: Int) {
        holder.bind(items[position], items[position].id == selectedPlanId, preferredHostName, promoPrices[items[position].id], onClick)
    }

    class PlanViewHolder(private val binding: ItemPurchasePlanBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(
            item: MobilePlan,
            isSelected: Boolean,
            preferredHostName: String?,
            promoPrice: PromoPreviewPlan?,
            onClick: (MobilePlan) -> Unit
        ) {
            val context = binding.root.context
            binding.tvTitle.text = localizedPlanTitle(context, item)
            val currency = item.currency
            // A non-blank priceDisplay wins; otherwise the rouble price is formatted into the plan
            // price string.
            val basePriceLabel = item.priceDisplay.takeUnless { it.isNullOrBlank() }
                ?: context.getString(R.string.brand_renew_plan_price, formatPrice(item.priceRub))
            // A promo counts only with a positive discount and a final price below the rouble
            // price; for example, base 300, final 240, discount 60 qualifies.
            val effectivePromo = promoPrice
                ?.takeIf { it.discountRub > 0.0 && it.finalPriceRub < item.priceRub }
            // The strike-through flag is set on every bind, recycled holders included; when there
            // is no promo the view is simply hidden.
            binding.tvOriginalPrice.paintFlags =
                binding.tvOriginalPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            val showPromo = effectivePromo != null
            binding.tvPrice.text = when {
                effectivePromo != null -> {
                    // Scale the converted price by the promo's final/base ratio
                    if (currency != "RUB" && item.priceConverted > 0.0 && item.priceRub > 0.0) {
                        formatMoney(item.priceConverted * (effectivePromo.finalPriceRub / item.priceRub), currency)
                    } else {
                        // RUB plans, or plans without positive converted or rouble prices, show
                        // the promo's rouble final price.
                        context.getString(R.string.brand_renew_plan_price, formatPrice(effectivePromo.finalPriceRub))
                    }
                }
                else -> basePriceLabel
            }
            if (showPromo) {
                binding.tvOriginalPrice.visibility = View.VISIBLE
                // The struck line shows the same label the plan would show without a promo.
                binding.tvOriginalPrice.text = basePriceLabel
            } else {
                binding.tvOriginalPrice.visibility = View.GONE
            }
            binding.cardRoot.strokeColor = context.getColor(
                if (isSelected) R.color.brand_blue else R.color.brand_surface_alt
            )
            // Selected cards get a 2-pixel brand-blue border, others a 1-pixel surface-alt border.
            binding.cardRoot.strokeWidth = if (isSelected) 2 else 1
            binding.cardRoot.cardElevation = 0f
            binding.cardRoot.alpha = if (!preferredHostName.isNullOrBlank()) 1f else 1f
            binding.cardRoot.setOnClickListener { onClick(item) }
        }

        private fun localizedPlanTitle(context: android.content.Context, item: MobilePlan): String {
            val months = item.months
            val days = item.durationDays
            return when {
                // Months take precedence over days; with months 3 and durationDays 90 the months
                // string is used, and with neither positive the raw title is used.
                months > 0 -> context.getString(R.string.brand_renew_plan_duration_months, months)
                days > 0 -> context.getString(R.string.brand_renew_plan_duration_days, days)
                else -> item.title
            }
        }

        private fun formatPrice(value: Double): String {
            // Whole values drop decimals: 300.0 gives "300", 249.5 gives "249.50" using the
            // default locale's separator.
            return if (value % 1.0 == 0.0) value.toInt().toString() else String.format("%.2f", value)
        }

        private fun formatMoney(value: Double, currency: String?): String {
            // RUB gets a trailing ₽; every other currency, null included, gets a leading $, so 4.5
            // gives "$4.50".
            return when (currency) {
                "RUB" -> if (value % 1.0 == 0.0) "${value.toInt()} ₽" else String.format("%.2f ₽", value)
                else -> if (value % 1.0 == 0.0) "$${value.toInt()}" else String.format("$%.2f", value)
            }
        }
    }
}
