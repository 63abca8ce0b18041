/*
 * Holds one ProfileItem under a guid, with a raw config string that may be null.
 */
package com.belvetec.ang.auth

import com.belvetec.ang.dto.ProfileItem

internal data class ImportedServerSnapshot(
    val guid: String,
    val profile: ProfileItem,
    val rawConfig: String?
)
