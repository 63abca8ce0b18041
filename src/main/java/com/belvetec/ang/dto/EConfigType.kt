package com.belvetec.ang.dto

/** The protocol of a server, as a share link names it. */
enum class EConfigType {
    VMESS,
    VLESS,
    TROJAN,
    SHADOWSOCKS,
    SOCKS,
}
