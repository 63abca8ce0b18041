package com.belvetec.ang.auth

// Falls back to a case-insensitive title order when the first comparator sees a tie
internal class TitleThenByComparator(
    private val primary: Comparator<BonusKeyOption>
) : Comparator<BonusKeyOption> {
    override fun compare(a: BonusKeyOption, b: BonusKeyOption): Int {
        val first = primary.compare(a, b)
        if (first != 0) return first
        // Lowercasing both sides puts "apple" before "Banana"; titles equal ignoring case compare
        // as 0.
        return compareValues(a.title.lowercase(), b.title.lowercase())
    }
}
