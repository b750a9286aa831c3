/*
 * Turns share links into stored servers. importBatchConfig feeds each trimmed line to parseLink.
 * parseLink picks the type by scheme prefix, reads host, port and remarks, and builds a
 * V2rayConfig with one outbound. Each result gets the subscription id and is stored by MmkvManager
 * under a new key. A line that fails any step is skipped and does not stop the import.
 */
package com.briritra.free.v2.util

import android.net.Uri
import com.briritra.free.v2.dto.EConfigType
import com.briritra.free.v2.dto.ServerConfig
import com.briritra.free.v2.dto.V2rayConfig
import com.google.gson.JsonParser

object AngConfigManager {
    /** Stores each share link of the text (one a line) as a server; returns how many were stored. */
    fun importBatchConfig(server: String?, subid: String, append: Boolean): Int {
        // Without append, every stored server and the selection are removed first, so the first
        // server imported becomes selected.
        if (!append) MmkvManager.removeAllServer()
        var count = 0
        server?.lines()?.forEach { line ->
            val config = parseLink(line.trim()) ?: return@forEach
            config.subscriptionId = subid
            MmkvManager.encodeServerConfig("", config)
            count++
        }
        return count
    }

    private fun parseLink(link: String): ServerConfig? {
        // CUSTOM is left out because its empty scheme would match every line.
        val type = EConfigType.values().firstOrNull { it != EConfigType.CUSTOM && link.startsWith(it.protocolScheme) }
            ?: return null
        return try {
            val body = link.removePrefix(type.protocolScheme)
            val main = body.substringBefore('#')
            var remarks = Uri.decode(body.substringAfter('#', ""))
            val host: String
            val port: Int
            if (type == EConfigType.VMESS) {
                val json = JsonParser.parseString(Utils.decode(main)).asJsonObject
                remarks = json.get("ps")?.asString ?: ""
                host = json.get("add").asString
                port = json.get("port").asInt
            } else {
                // user@host:port?params; ss may hold it all in Base64
                val plain = if (type == EConfigType.SHADOWSOCKS && !main.contains('@')) Utils.decode(main) else main
                val hostPort = plain.substringBefore('?').trimEnd('/').substringAfterLast('@')
                host = hostPort.substringBeforeLast(':').removeSurrounding("[", "]")
                port = hostPort.substringAfterLast(':').toInt()
            }
            val settings = if (type == EConfigType.VMESS || type == EConfigType.VLESS) {
                V2rayConfig.OutSettingsBean(vnext = listOf(V2rayConfig.VnextBean(host, port)))
            } else {
                V2rayConfig.OutSettingsBean(servers = listOf(V2rayConfig.ServersBean(host, port)))
            }
            val config = ServerConfig.create(type)
            config.remarks = remarks
            config.fullConfig = V2rayConfig(listOf(V2rayConfig.OutboundBean(type.name.lowercase(), settings)))
            config
        } catch (e: Exception) {
            null
        }
    }
}
