/*
 * One server: its kind, display name, subscription id and outbound config; create fills in
 * defaults.
 */
package com.briritra.free.v2.dto

data class ServerConfig(
    val configType: EConfigType,
    var remarks: String = "",
    var subscriptionId: String = "",
    var fullConfig: V2rayConfig? = null
) {
    companion object {
        fun create(configType: EConfigType) = ServerConfig(configType)
    }
}
