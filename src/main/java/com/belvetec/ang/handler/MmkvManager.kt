package com.belvetec.ang.handler

import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.dto.SubscriptionCache
import com.belvetec.ang.dto.SubscriptionItem
import com.belvetec.ang.util.JsonUtil
import com.tencent.mmkv.MMKV
import java.util.UUID

/**
 * The app's stored state: settings, the server list with each server's config and raw text, the
 * subscriptions and the selected server. Servers and subscriptions are JSON under their guid.
 */
object MmkvManager {
    private const val ID_MAIN = "MAIN"
    private const val ID_SERVER_CONFIG = "SERVER_CONFIG"
    private const val ID_SERVER_RAW = "SERVER_RAW"
    private const val ID_SUBSCRIPTION = "SUBSCRIPTION"
    private const val ID_SETTING = "SETTING"

    private const val KEY_SERVER_LIST = "server_list"
    private const val KEY_SELECTED_SERVER = "selected_server"

    // The VPN service may read these from its own process.
    private val mainStorage by lazy { MMKV.mmkvWithID(ID_MAIN, MMKV.MULTI_PROCESS_MODE) }
    private val serverConfigStorage by lazy { MMKV.mmkvWithID(ID_SERVER_CONFIG, MMKV.MULTI_PROCESS_MODE) }
    private val serverRawStorage by lazy { MMKV.mmkvWithID(ID_SERVER_RAW, MMKV.MULTI_PROCESS_MODE) }
    private val subscriptionStorage by lazy { MMKV.mmkvWithID(ID_SUBSCRIPTION, MMKV.MULTI_PROCESS_MODE) }
    private val settingsStorage by lazy { MMKV.mmkvWithID(ID_SETTING, MMKV.MULTI_PROCESS_MODE) }

    /** Guid of the selected server; null or blank when none is selected. */
    var selectServer: String?
        get() = mainStorage.decodeString(KEY_SELECTED_SERVER)
        set(value) {
            mainStorage.encode(KEY_SELECTED_SERVER, value)
        }

    private fun newGuid(): String = UUID.randomUUID().toString().replace("-", "")

    /** The guids of the server list, in order. */
    fun decodeAllServerList(): MutableList<String> {
        val json = mainStorage.decodeString(KEY_SERVER_LIST)
        if (json.isNullOrBlank()) return mutableListOf()
        return JsonUtil.fromJson(json, Array<String>::class.java)?.toMutableList() ?: mutableListOf()
    }

    private fun encodeServerList(list: List<String>) {
        mainStorage.encode(KEY_SERVER_LIST, JsonUtil.toJson(list))
    }

    fun decodeServerConfig(guid: String): ProfileItem? {
        if (guid.isBlank()) return null
        val json = serverConfigStorage.decodeString(guid)
        if (json.isNullOrBlank()) return null
        return JsonUtil.fromJson(json, ProfileItem::class.java)
    }

    /** Stores [config] under [guid] (a new guid when blank), adds it to the list and returns the guid. */
    fun encodeServerConfig(guid: String, config: ProfileItem): String {
        val key = guid.ifBlank { newGuid() }
        serverConfigStorage.encode(key, JsonUtil.toJson(config))
        val serverList = decodeAllServerList()
        if (!serverList.contains(key)) {
            serverList.add(key)
            encodeServerList(serverList)
        }
        return key
    }

    fun decodeServerRaw(guid: String): String? {
        if (guid.isBlank()) return null
        return serverRawStorage.decodeString(guid)
    }

    fun encodeServerRaw(guid: String, config: String) {
        serverRawStorage.encode(guid, config)
    }

    /** Takes the server out of the list and storage; a selection that pointed at it is cleared. */
    fun removeServer(guid: String) {
        if (guid.isBlank()) return
        if (selectServer == guid) {
            selectServer = null
        }
        val serverList = decodeAllServerList()
        if (serverList.remove(guid)) {
            encodeServerList(serverList)
        }
        serverConfigStorage.removeValueForKey(guid)
        serverRawStorage.removeValueForKey(guid)
    }

    fun decodeSubscriptions(): List<SubscriptionCache> {
        return subscriptionStorage.allKeys().mapNotNull { guid ->
            val json = subscriptionStorage.decodeString(guid)
            if (json.isNullOrBlank()) return@mapNotNull null
            JsonUtil.fromJson(json, SubscriptionItem::class.java)?.let { SubscriptionCache(guid, it) }
        }
    }

    /** Stores [subItem] under [guid] (a new guid when blank) and returns the guid. */
    fun encodeSubscription(guid: String, subItem: SubscriptionItem): String {
        val key = guid.ifBlank { newGuid() }
        subscriptionStorage.encode(key, JsonUtil.toJson(subItem))
        return key
    }

    fun removeSubscription(subid: String) {
        subscriptionStorage.removeValueForKey(subid)
    }

    fun encodeSettings(key: String, value: String?): Boolean = settingsStorage.encode(key, value)

    fun encodeSettings(key: String, value: Boolean): Boolean = settingsStorage.encode(key, value)

    fun encodeSettings(key: String, value: Long): Boolean = settingsStorage.encode(key, value)

    fun encodeSettings(key: String, value: Set<String>): Boolean = settingsStorage.encode(key, value)

    fun decodeSettingsString(key: String): String? = settingsStorage.decodeString(key)

    fun decodeSettingsString(key: String, defaultValue: String?): String? =
        settingsStorage.decodeString(key, defaultValue)

    fun decodeSettingsBool(key: String, defaultValue: Boolean): Boolean =
        settingsStorage.decodeBool(key, defaultValue)

    fun decodeSettingsLong(key: String, defaultValue: Long): Long = settingsStorage.decodeLong(key, defaultValue)

    fun decodeSettingsStringSet(key: String): MutableSet<String>? = settingsStorage.decodeStringSet(key)?.toMutableSet()

}
