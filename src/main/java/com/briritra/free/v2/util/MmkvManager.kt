/*
 * Stores V2Ray servers in MMKV. Each config is kept as Gson JSON in SERVER_CONFIG under its key,
 * and MAIN holds the JSON list of keys and the selected key. Both stores open in multi-process
 * mode so every process of the app sees the same data.
 */
package com.briritra.free.v2.util

import com.briritra.free.v2.dto.ServerConfig
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import java.util.UUID

object MmkvManager {
    const val ID_MAIN = "MAIN"
    const val ID_SERVER_CONFIG = "SERVER_CONFIG"
    const val ID_SERVER_RAW = "SERVER_RAW"
    const val ID_SETTING = "SETTING"
    const val KEY_SELECTED_SERVER = "SELECTED_SERVER"
    private const val KEY_SERVER_LIST = "ANG_CONFIGS"

    // Opened on use, after MMKV.initialize
    private val mainStorage get() = MMKV.mmkvWithID(ID_MAIN, MMKV.MULTI_PROCESS_MODE)
    private val serverStorage get() = MMKV.mmkvWithID(ID_SERVER_CONFIG, MMKV.MULTI_PROCESS_MODE)

    fun encodeServerConfig(guid: String, config: ServerConfig): String {
        // A blank guid gets a fresh 32-character hex key; a given guid overwrites that config
        // without adding it to the list twice.
        val key = guid.ifBlank { UUID.randomUUID().toString().replace("-", "") }
        serverStorage.encode(key, Gson().toJson(config))
        val list = decodeServerList()
        if (!list.contains(key)) {
            list.add(key)
            mainStorage.encode(KEY_SERVER_LIST, Gson().toJson(list))
        }
        // The first server stored while none is selected becomes the selection.
        if (getSelectServer().isNullOrBlank()) {
            mainStorage.encode(KEY_SELECTED_SERVER, key)
        }
        return key
    }

    fun getSelectServer(): String? = mainStorage.decodeString(KEY_SELECTED_SERVER)

    fun decodeServerList(): MutableList<String> {
        // With no list stored yet, an empty mutable list is returned.
        val json = mainStorage.decodeString(KEY_SERVER_LIST) ?: return mutableListOf()
        return Gson().fromJson(json, Array<String>::class.java).toMutableList()
    }

    fun decodeServerConfig(guid: String): ServerConfig? {
        val json = serverStorage.decodeString(guid) ?: return null
        return Gson().fromJson(json, ServerConfig::class.java)
    }

    fun removeAllServer() {
        serverStorage.clearAll()
        mainStorage.removeValueForKey(KEY_SERVER_LIST)
        mainStorage.removeValueForKey(KEY_SELECTED_SERVER)
    }
}
