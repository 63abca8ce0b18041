/*
 * Normalizes message text by repairing mis-decoded characters.
 */
package com.belvetec.ang.auth

import com.belvetec.ang.util.TextEncodingUtil

internal fun normalizeThrowableMessage(value: String): String {
    // Blank or whitespace-only input comes back unchanged without calling the repair helper.
    return if (value.isBlank()) value else TextEncodingUtil.repairMojibake(value)
}
