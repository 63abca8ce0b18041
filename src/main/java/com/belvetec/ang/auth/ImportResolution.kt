/*
 * Immutable value pairing a MobileKey with a source string, compared by value.
 */
package com.belvetec.ang.auth

internal data class ImportResolution(
    val key: MobileKey,
    val source: String
)
