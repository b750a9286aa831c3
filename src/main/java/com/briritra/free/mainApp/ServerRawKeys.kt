package com.briritra.free.mainApp

/**
 * Keys of the SERVER_RAW store. RAW_DATA_STRING_KEY holds one line per requested server:
 * "<config name>#<category name>|:<index>".
 */
enum class ServerRawKeys(val key: String) {
    RAW_DATA_STRING_KEY("raw-data")
}
