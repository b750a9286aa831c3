package com.briritra.free.v2.dto

/** Server kinds; CUSTOM is a full JSON config, the others come from share links. */
enum class EConfigType(val protocolScheme: String) {
    CUSTOM(""),
    VMESS("vmess://"),
    VLESS("vless://"),
    TROJAN("trojan://"),
    SHADOWSOCKS("ss://")
}
