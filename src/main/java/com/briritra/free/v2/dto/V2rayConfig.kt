package com.briritra.free.v2.dto

/** The part of the V2Ray JSON config that is used: the outbounds and where they connect. */
data class V2rayConfig(val outbounds: List<OutboundBean> = emptyList()) {
    data class OutboundBean(val protocol: String, val settings: OutSettingsBean?)

    data class OutSettingsBean(val vnext: List<VnextBean>? = null, val servers: List<ServersBean>? = null)

    data class VnextBean(val address: String, val port: Int)

    data class ServersBean(val address: String, val port: Int)
}
