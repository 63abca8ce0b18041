/*
 * Immutable pair of an enabled flag and an optional project identifier.
 */
package com.belvetec.ang.auth

data class MobilePushConfig(
    val enabled: Boolean,
    val projectId: String?,
)
