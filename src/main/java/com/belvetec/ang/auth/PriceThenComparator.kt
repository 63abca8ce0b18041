/*
 * Adds a second sort key to any MobilePlan comparator. The primary order decides first, and only
 * plans it calls equal are then ordered by ascending priceRub.
 */
package com.belvetec.ang.auth

import kotlin.comparisons.compareValues

class PriceThenComparator(
    private val primary: Comparator<MobilePlan>
) : Comparator<MobilePlan> {
    override fun compare(a: MobilePlan, b: MobilePlan): Int {
        val first = primary.compare(a, b)
        if (first != 0) return first
        return compareValues(a.priceRub, b.priceRub)
    }
}
