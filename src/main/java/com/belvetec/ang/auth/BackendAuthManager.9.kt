package com.belvetec.ang.auth

import com.belvetec.ang.R
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.handler.MmkvManager

object BackendAuthManager {
    private const val KEY_SELECTED_SERVER_GUID = "pref_selected_server_guid"
    private const val KEY_SELECTED_SERVER_UPDATED_AT = "pref_selected_server_updated_at"
    private const val KEY_SELECTED_SERVER_IDENTITY = "pref_selected_server_identity"
    private const val KEY_SELECTED_SERVER_ENDPOINT = "pref_selected_server_endpoint"
    private const val KEY_SELECTED_SERVER_TITLE = "pref_selected_server_title"

    /**
     * Both missing and unrefreshable tokens surface as 401. The bootstrap is stored before
     * resolving, so later cached lookups see it.
     */
    private suspend fun refreshImportResolution(key: MobileKey): ImportResolution {
        val tokens = readTokens() ?: throw MobileApiException(401, localized(R.string.err_no_session))
        val fresh = ensureFreshTokens(tokens)
            ?: throw MobileApiException(401, localized(R.string.err_session_expired))
        val bootstrap = fetchBootstrap(fresh.accessToken)
        writeBootstrap(bootstrap)
        return resolveImportResolution(key, bootstrap, "fresh_bootstrap")
    }

    private fun resolveImportResolution(
        key: MobileKey,
        bootstrap: MobileBootstrap?,
        source: String
    ): ImportResolution {
        // Without a bootstrap the key is returned unchanged under the given source.
        if (bootstrap == null) {
            return ImportResolution(
                key = key,
                source = source
            )
        }

        val matchedKey = bootstrap.keys.firstOrNull { candidate ->
            candidate.id == key.id
        }
        // A subscription matches by id, by id with the "subscription:" prefix, by URL, or by host
        // name plus title. The blank checks stop two empty URLs or hosts from matching.
        val matchedSubscription = bootstrap.subscriptions.firstOrNull { candidate ->
            candidate.id == key.id ||
                "subscription:${candidate.id}" == key.id ||
                (key.subscriptionUrl?.isNotBlank() == true && candidate.subscriptionUrl == key.subscriptionUrl) ||
                (key.hostName?.isNotBlank() == true && candidate.hostName == key.hostName && candidate.title == key.title)
        }
        // Values missing from the bootstrap key fall back to the given key, then to the matched subscription
        val resolvedKey = (matchedKey ?: key).copy(
            title = matchedKey?.title ?: key.title,
            hostName = matchedKey?.hostName ?: key.hostName ?: matchedSubscription?.hostName,
            isActive = matchedKey?.isActive ?: key.isActive,
            statusText = matchedKey?.statusText ?: key.statusText,
            expireAtEpochMillis = matchedKey?.expireAtEpochMillis ?: key.expireAtEpochMillis,
            subscriptionUrl = matchedKey?.subscriptionUrl
                ?: key.subscriptionUrl
                ?: matchedSubscription?.subscriptionUrl,
            connectionString = matchedKey?.connectionString
                ?: key.connectionString
                ?: matchedSubscription?.connectionString,
            usedDevices = matchedKey?.usedDevices ?: key.usedDevices ?: matchedSubscription?.usedDevices,
            maxDevices = matchedKey?.maxDevices ?: key.maxDevices ?: matchedSubscription?.maxDevices,
            availableDevices = matchedKey?.availableDevices ?: key.availableDevices ?: matchedSubscription?.availableDevices
        )

        // The suffix marks results that came only from a subscription, with no key of the same id.
        return ImportResolution(
            key = resolvedKey,
            source = if (matchedSubscription != null && matchedKey == null) "$source:subscription_fallback" else source
        )
    }

    /**
     * Reads only the cached bootstrap and does no network call. An exact key id wins. Otherwise a
     * key is built from the subscription under the requested id.
     */
    private fun getSelectedImportKey(keyId: String): MobileKey? {
        val bootstrap = readBootstrap() ?: return null
        val exactKey = bootstrap.keys.firstOrNull { candidate -> candidate.id == keyId }
        if (exactKey != null) {
            return exactKey
        }

        val subscription = bootstrap.subscriptions.firstOrNull { candidate ->
            "subscription:${candidate.id}" == keyId || candidate.id == keyId
        } ?: return null

        return MobileKey(
            id = keyId,
            title = subscription.title,
            hostName = subscription.hostName,
            isActive = subscription.isActive,
            statusText = normalizeStatusText(subscription.status, subscription.isActive),
            expireAtEpochMillis = subscription.expireAtEpochMillis,
            subscriptionUrl = subscription.subscriptionUrl,
            connectionString = subscription.connectionString,
            usedDevices = subscription.usedDevices,
            maxDevices = subscription.maxDevices,
            availableDevices = subscription.availableDevices
        )
    }

    /**
     * Returns the preferred guid if it still exists. Otherwise it looks for a stored config
     * matching that guid's previous profile.
     */
    private fun resolvePreferredServerGuid(
        preferredGuid: String?,
        previousServers: List<ImportedServerSnapshot>
    ): String? {
        val cleanPreferredGuid = preferredGuid.orEmpty()
        if (cleanPreferredGuid.isNotBlank() && MmkvManager.decodeServerConfig(cleanPreferredGuid) != null) {
            return cleanPreferredGuid
        }

        val previousProfile = previousServers.firstOrNull { snapshot ->
            snapshot.guid == cleanPreferredGuid
        }?.profile ?: return null

        return MmkvManager.decodeAllServerList().firstOrNull { guid ->
            val candidate = MmkvManager.decodeServerConfig(guid) ?: return@firstOrNull false
            candidate == previousProfile ||
                buildServerIdentityKey(candidate) == buildServerIdentityKey(previousProfile)
        }
    }

    private fun restoreSelectedServerAfterRefresh(snapshot: ImportedVpnStateSnapshot) {
        // A selection that still points to a stored config is kept as is.
        val currentSelectedGuid = MmkvManager.selectServer.orEmpty()
        if (currentSelectedGuid.isNotBlank() && MmkvManager.decodeServerConfig(currentSelectedGuid) != null) {
            return
        }

        val currentSelectionUpdatedAt = MmkvManager.decodeSettingsLong(KEY_SELECTED_SERVER_UPDATED_AT, 0L)
        val rememberedGuid = resolveRememberedSelectedServerGuid().orEmpty()
        // A remembered pick that still exists outranks the snapshot.
        if (rememberedGuid.isNotBlank() && MmkvManager.decodeServerConfig(rememberedGuid) != null) {
            MmkvManager.selectServer = rememberedGuid
            return
        }

        // A selection made after the snapshot was taken wins over restoring the snapshot's server.
        // The remembered guid is passed in but did not resolve above, so the fallback order inside
        // decides.
        if (currentSelectionUpdatedAt > snapshot.selectedServerUpdatedAt) {
            ensureSelectedServerExists(rememberedGuid)
            return
        }

        // The old guid no longer resolves, so the previous profile is matched by content: exact
        // equality first, then the identity key.
        val previousSelectedGuid = snapshot.selectedServerGuid.orEmpty()
        if (previousSelectedGuid.isNotBlank()) {
            val previousSelectedProfile = snapshot.servers.firstOrNull { it.guid == previousSelectedGuid }?.profile
            if (previousSelectedProfile != null) {
                val matchedGuid = MmkvManager.decodeAllServerList().firstOrNull { guid ->
                    val candidate = MmkvManager.decodeServerConfig(guid) ?: return@firstOrNull false
                    candidate == previousSelectedProfile ||
                        buildServerIdentityKey(candidate) == buildServerIdentityKey(previousSelectedProfile)
                }
                if (matchedGuid != null) {
                    MmkvManager.selectServer = matchedGuid
                    return
                }
            }
        }

        // The default argument is the current selection, which failed the first check, so this
        // falls through to the remembered, auto or first server.
        ensureSelectedServerExists()
    }

    private fun ensureSelectedServerExists(preferredGuid: String? = MmkvManager.selectServer) {
        val serverList = MmkvManager.decodeAllServerList()
        // No servers means no selection.
        if (serverList.isEmpty()) {
            MmkvManager.selectServer = ""
            return
        }

        // The remembered pick outranks preferredGuid.
        val rememberedGuid = resolveRememberedSelectedServerGuid().orEmpty()
        if (rememberedGuid.isNotBlank() && MmkvManager.decodeServerConfig(rememberedGuid) != null) {
            if (MmkvManager.selectServer != rememberedGuid) {
                MmkvManager.selectServer = rememberedGuid
            }
            return
        }

        val cleanPreferredGuid = preferredGuid.orEmpty()
        if (cleanPreferredGuid.isNotBlank() && MmkvManager.decodeServerConfig(cleanPreferredGuid) != null) {
            if (MmkvManager.selectServer != cleanPreferredGuid) {
                MmkvManager.selectServer = cleanPreferredGuid
            }
            // touchTimestamp is false so an automatic pick does not count as a newer user choice
            // in the timestamp comparison of restoreSelectedServerAfterRefresh.
            rememberSelectedServer(cleanPreferredGuid, touchTimestamp = false)
            return
        }

        val autoServerGuid = findAutoServerGuid(serverList)
        // Prefer the auto server, else the first stored guid.
        val resolvedGuid = autoServerGuid ?: serverList.firstOrNull()

        // Even a non-empty list may yield a blank guid, and that clears the selection.
        if (resolvedGuid.isNullOrBlank()) {
            MmkvManager.selectServer = ""
            return
        }

        MmkvManager.selectServer = resolvedGuid
        rememberSelectedServer(resolvedGuid, touchTimestamp = false)
    }

    /**
     * Null fields become empty strings, so null and "" compare equal. Remarks are included, so
     * renaming a server changes its identity. Example: type, server "h", port "443", the rest
     * empty gives "TYPE|h|443|||||||||".
     */
    private fun buildServerIdentityKey(profile: ProfileItem): String {
        return listOf(
            profile.configType.name,
            profile.server.orEmpty(),
            profile.serverPort.orEmpty(),
            profile.remarks.orEmpty(),
            profile.network.orEmpty(),
            profile.security.orEmpty(),
            profile.host.orEmpty(),
            profile.path.orEmpty(),
            profile.sni.orEmpty(),
            profile.publicKey.orEmpty(),
            profile.username.orEmpty(),
            profile.method.orEmpty()
        ).joinToString("|")
    }

    /**
     * Only type, server and port, so profiles differing in other settings share an endpoint key.
     */
    private fun buildServerEndpointKey(profile: ProfileItem): String {
        return listOf(
            profile.configType.name,
            profile.server.orEmpty(),
            profile.serverPort.orEmpty()
        ).joinToString("|")
    }

    /**
     * Public wrappers let other callers produce keys in the same stored format.
     */
    fun buildRememberedServerIdentity(profile: ProfileItem): String {
        return buildServerIdentityKey(profile)
    }

    fun buildRememberedServerEndpoint(profile: ProfileItem): String {
        return buildServerEndpointKey(profile)
    }

    fun rememberSelectedServer(guid: String, touchTimestamp: Boolean = true) {
        val profile = MmkvManager.decodeServerConfig(guid) ?: return
        val title = profile.remarks.orEmpty()
        rememberSelectedServerSnapshot(
            guid = guid,
            title = title,
            identityKey = buildServerIdentityKey(profile),
            endpointKey = buildServerEndpointKey(profile),
            touchTimestamp = touchTimestamp
        )
    }

    fun rememberSelectedServerSnapshot(
        guid: String,
        title: String,
        identityKey: String,
        endpointKey: String,
        touchTimestamp: Boolean = true
    ) {
        MmkvManager.encodeSettings(KEY_SELECTED_SERVER_GUID, guid)
        if (touchTimestamp) {
            MmkvManager.encodeSettings(KEY_SELECTED_SERVER_UPDATED_AT, System.currentTimeMillis())
        }
        MmkvManager.encodeSettings(KEY_SELECTED_SERVER_IDENTITY, identityKey)
        MmkvManager.encodeSettings(KEY_SELECTED_SERVER_ENDPOINT, endpointKey)
        MmkvManager.encodeSettings(KEY_SELECTED_SERVER_TITLE, title)
    }

    /**
     * Lookup order is stored guid, then trimmed title, then an auto server when the title is an
     * auto remark, then identity key. Because title comes before identity, the first server with
     * the same remarks wins.
     */
    fun resolveRememberedSelectedServerGuid(): String? {
        val rememberedGuid = MmkvManager.decodeSettingsString(KEY_SELECTED_SERVER_GUID).orEmpty()
        if (rememberedGuid.isNotBlank() && MmkvManager.decodeServerConfig(rememberedGuid) != null) {
            return rememberedGuid
        }

        val rememberedTitle = MmkvManager.decodeSettingsString(KEY_SELECTED_SERVER_TITLE).orEmpty().trim()
        if (rememberedTitle.isNotBlank()) {
            MmkvManager.decodeAllServerList().firstOrNull { guid ->
                MmkvManager.decodeServerConfig(guid)?.remarks.orEmpty().trim() == rememberedTitle
            }?.let { return it }

            if (isAutoServerRemark(rememberedTitle)) {
                findAutoServerGuid(MmkvManager.decodeAllServerList())?.let { return it }
            }
        }

        val rememberedIdentity = MmkvManager.decodeSettingsString(KEY_SELECTED_SERVER_IDENTITY).orEmpty()
        if (rememberedIdentity.isNotBlank()) {
            MmkvManager.decodeAllServerList().firstOrNull { guid ->
                val profile = MmkvManager.decodeServerConfig(guid) ?: return@firstOrNull false
                buildServerIdentityKey(profile) == rememberedIdentity
            }?.let { return it }
        }

        return null
    }
}
