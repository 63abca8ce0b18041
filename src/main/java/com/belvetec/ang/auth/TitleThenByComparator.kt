package com.belvetec.ang.auth

// Falls back to a case-insensitive title order when the first comparator sees a tie
internal class TitleThenByComparator(
    private val thenBy: Comparator<BonusKeyOption>
) : Comparator<BonusKeyOption> {
    override fun compare(a: BonusKeyOption, b: BonusKeyOption): Int {
        val thenByResult = thenBy.compare(a, b)
        if (thenByResult != 0) return thenByResult
        // Lowercasing both sides puts "apple" before "Banana"; titles equal ignoring case compare
        // as 0.
        return compareValues(a.title.lowercase(), b.title.lowercase())
    }
}
