package com.belvetec.ang.dto

/** One server of the list, stored as JSON by MmkvManager under its guid. */
data class ProfileItem(
    val configType: EConfigType,
    val remarks: String = "",
    val server: String? = null,
    val serverPort: String? = null,
    val network: String? = null,
    val security: String? = null,
    val host: String? = null,
    val path: String? = null,
    val sni: String? = null,
    val publicKey: String? = null,
    val username: String? = null,
    val method: String? = null,
    /** The user id (vmess, vless) or password (trojan, shadowsocks, socks). */
    val password: String? = null,
    /** Guid of the subscription the server came from. */
    val subscriptionId: String = "",
)
