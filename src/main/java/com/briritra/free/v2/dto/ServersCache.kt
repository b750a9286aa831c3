/*
 * Pairs a server's key in the server store with its config.
 */
package com.briritra.free.v2.dto

data class ServersCache(val guid: String, val config: ServerConfig)
