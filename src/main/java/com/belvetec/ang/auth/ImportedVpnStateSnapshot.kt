/*
 * Groups the selected server guid, its non-null Long timestamp, a nullable selected key id, and
 * subscription and server snapshot lists.
 */
package com.belvetec.ang.auth

internal data class ImportedVpnStateSnapshot(
    val selectedServerGuid: String?,
    val selectedServerUpdatedAt: Long,
    val selectedKeyId: String?,
    val subscriptions: List<ImportedSubscriptionSnapshot>,
    val servers: List<ImportedServerSnapshot>
)
