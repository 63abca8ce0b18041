/*
 * One server row: guid matched against the selection, plus display text and keys.
 */
package com.belvetec.ang.ui

data class ServerPickerItem(
    val guid: String,
    val title: String,
    val subtitle: String,
    val identityKey: String,
    val endpointKey: String,
)
