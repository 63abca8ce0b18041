/*
 * Detects and undoes Cyrillic text that was decoded as Windows-1251 or Latin-1 when it was really
 * UTF-8. repairMojibake returns the input unchanged unless hasMojibakeSignal fires. Otherwise it
 * re-encodes the input with each single-byte charset and decodes the bytes as UTF-8. It keeps the
 * best-scoring candidate only when that candidate clearly beats the input.
 */
package com.belvetec.ang.util

import java.nio.charset.Charset

object TextEncodingUtil {
    private val windows1251: Charset = Charset.forName("windows-1251")

    // Characters that Windows-1251 bytes 0x80..0xBF decode to; they follow 'Р'/'С' in Cyrillic UTF-8 mojibake.
    private val cp1251SecondBytes = setOf(
        0x0402, 0x0403, 0x201A, 0x0453, 0x201E, 0x2026, 0x2020, 0x2021,
        0x20AC, 0x2030, 0x0409, 0x2039, 0x040A, 0x040C, 0x040B, 0x040F,
        0x0452, 0x2018, 0x2019, 0x201C, 0x201D, 0x2022, 0x2013, 0x2014,
        0x2122, 0x0459, 0x203A, 0x045A, 0x045C, 0x045B, 0x045F, 0x00A0,
        0x040E, 0x045E, 0x0408, 0x00A4, 0x0490, 0x00A6, 0x00A7, 0x0401,
        0x00A9, 0x0404, 0x00AB, 0x00AC, 0x00AD, 0x00AE, 0x0407, 0x00B0,
        0x00B1, 0x0406, 0x0456, 0x0491, 0x00B5, 0x00B6, 0x00B7, 0x0451,
        0x2116, 0x0454, 0x00BB, 0x0458, 0x0405, 0x0455, 0x0457
    )

    fun isLikelyMojibake(value: String): Boolean {
        return hasMojibakeSignal(value)
    }

    fun repairMojibake(value: String): String {
        if (!hasMojibakeSignal(value)) return value

        val originalScore = textQualityScore(value)
        // A candidate whose conversion throws becomes null and is dropped. Characters the charset
        // cannot map are encoded as '?', which the scorer penalizes.
        val utf8Repair = runCatching {
            String(value.toByteArray(windows1251), Charsets.UTF_8)
        }.getOrNull()
        val latinRepair = runCatching {
            String(value.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
        }.getOrNull()

        val best = listOfNotNull(utf8Repair, latinRepair)
            .maxByOrNull { textQualityScore(it) }

        // The candidate must win by at least 3 points: an input scoring 4 is replaced only by a
        // candidate scoring 7 or more.
        return if (best != null && textQualityScore(best) > originalScore + 2) best else value
    }

    private fun hasMojibakeSignal(value: String): Boolean {
        // Stops one short of the end so i + 1 stays in range, and strings shorter than two
        // characters return false.
        for (i in 0 until value.lastIndex) {
            val first = value[i]
            val second = value[i + 1]

            if ((first == '\u0420' || first == '\u0421') && second.code in cp1251SecondBytes) {
                return true
            }

            if ((first == '\u00D0' || first == '\u00D1') && second in '\u0080'..'\u00BF') {
                return true
            }
        }

        return false
    }

    private fun textQualityScore(value: String): Int {
        var score = 0
        for (char in value) {
            when {
                // Cyrillic letters add 2 each. U+FFFD and '?' are what failed decoding and
                // encoding leave behind, so they subtract.
                char in 'А'..'я' || char == 'Ё' || char == 'ё' -> score += 2
                char == '\uFFFD' -> score -= 8
                char == '?' -> score -= 1
            }
        }

        // A candidate that still shows the signal loses 12 points, so it rarely beats the input.
        if (hasMojibakeSignal(value)) {
            score -= 12
        }

        return score
    }
}
