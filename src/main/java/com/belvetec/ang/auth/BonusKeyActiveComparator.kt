/*
 * Compares options only by isActive, with arguments swapped so the larger value sorts first.
 */
package com.belvetec.ang.auth

// Active keys come first
internal class BonusKeyActiveComparator : Comparator<BonusKeyOption> {
    override fun compare(a: BonusKeyOption, b: BonusKeyOption): Int {
        return compareValues(b.isActive, a.isActive)
    }
}
