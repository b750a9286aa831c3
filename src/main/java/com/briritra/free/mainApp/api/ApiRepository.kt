package com.briritra.free.mainApp.api

import android.content.Context
import com.tencent.mmkv.MMKV

/**
 * The single instance is created on first getInstance and is never replaced.
 */
class ApiRepository private constructor (
    private val context: Context? = null) {
    private val store: MMKV by lazy {
        MMKV.mmkvWithID(STORE_ID, MMKV.MULTI_PROCESS_MODE)
    }

    fun checkStatus(apiResponseCallback: ResponseCallback? = null, showNotifications: Boolean = false): Int {
        // Returns 3 when no status has been stored.
        return store.decodeInt(ApiStatusKeys.STATUS_VAL.key, 3)
    }

    fun setConnected(isConnected: Boolean) {
        store.encode(ApiBooleanKeys.IS_CONNECTED.key, isConnected)
    }

    companion object {
        private const val STORE_ID = "API"
        private var context: Context? = null
        private val instance: ApiRepository by lazy { ApiRepository(context) }

        fun getInstance(context: Context): ApiRepository {
            // Only the first caller's application context is kept. The lazy instance captures it
            // on first access.
            if (Companion.context == null) {
                Companion.context = context.applicationContext
            }
            return instance
        }
    }

    interface ResponseCallback {
        fun onSuccess()
    }

    private enum class ApiBooleanKeys(val key: String) {
        IS_CONNECTED("isConnected")
    }

    private enum class ApiStatusKeys(val key: String) {
        STATUS_VAL("api-status-val")
    }
}
