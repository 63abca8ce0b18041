package com.belvetec.ang.service.failover

/**
 * Detects the "Auto" server entry by its remark: "Авто" (Cyrillic) or "Auto" (Latin).
 * The remark is lowercased, punctuation is turned into spaces and runs of whitespace
 * are collapsed before matching.
 *    "Авто" / "Auto"           -> true
 *    "01 Воронож"               -> false
 *    ""                         -> false
 */
object AutoServer {
    fun isAutoRemark(remarks: String?): Boolean {
        // A null remark counts as empty, and punctuation becomes a space, so "Auto-2" is
        // normalized to "auto 2".
        val n = (remarks ?: "").trim().lowercase()
            .replace(Regex("[^\\p{L}\\p{N}\\s]"), " ")
            .replace(Regex("\\s+"), " ")
        // A remark that is empty or only punctuation ends up blank and is never treated as Auto.
        if (n.isBlank()) return false
        // Tight: exactly "авто" / "auto". Permissive: the token appears anywhere in the
        // remark ("авто 02", "01 Авто", "Auto mode").
        return n == "авто" || n == "auto" || n.contains("авто") || n.contains("auto")
    }
}
