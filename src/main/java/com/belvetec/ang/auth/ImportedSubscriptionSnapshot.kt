/*
 * Immutable value pairing a guid string with exactly one SubscriptionItem.
 */
package com.belvetec.ang.auth

import com.belvetec.ang.dto.SubscriptionItem

internal data class ImportedSubscriptionSnapshot(
    val guid: String,
    val item: SubscriptionItem
)
