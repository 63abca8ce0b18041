/*
 * Adds a title tiebreak to any MobilePlan comparator, used only when the primary comparator
 * returns zero.
 */
package com.belvetec.ang.auth

import kotlin.comparisons.compareValues

class TitleThenComparator(
    private val primary: Comparator<MobilePlan>
) : Comparator<MobilePlan> {
    override fun compare(a: MobilePlan, b: MobilePlan): Int {
        val first = primary.compare(a, b)
        if (first != 0) return first
        // Both titles are lowercased first, so "Basic" and "basic" compare as equal.
        return compareValues(a.title.lowercase(), b.title.lowercase())
    }
}
