/*
 * Keeps the app config, the server list, the selection and the counters in an MMKV store named
 * API, shared across processes. reload downloads and stores the config and the server list. The
 * getters parse the stored JSON again on every call and give null when it is missing or malformed.
 * Selection only covers visible categories: selectConfig stores a config with its category name,
 * requestNewServer steps to the next one, and getServerInfo and getVpnType read the result.
 * getInstance hands out the one shared instance.
 */
package com.briritra.free.mainApp.api

import android.content.Context
import com.briritra.free.R
import com.briritra.free.mainApp.ServerRawKeys
import com.briritra.free.mainApp.ServersActivity
import com.briritra.free.v2.dto.EConfigType
import com.briritra.free.v2.util.MmkvManager
import com.google.gson.Gson
import com.tencent.mmkv.MMKV

/**
 * The constructor is private. getInstance records the application context before the lazy instance
 * is built.
 */
class ApiRepository private constructor (
    private val context: Context? = null) {
    private val store: MMKV by lazy {
        MMKV.mmkvWithID(STORE_ID, MMKV.MULTI_PROCESS_MODE)
    }
    private val gson = Gson()
    /**
     * Only selectCategory, and selectConfig with notify set, call this listener.
     */
    private var itemChangeListener: ServersActivity.ItemChangeListener? = null

    /**
     * Fetches the app config, then the server list, from the base URL setting. Each body is
     * stored only when it parses; the listener hears of the first failure.
     */
    fun reload(listener: ResponseListener? = null) {
        val api = ServerApi(context!!)
        val settings = MMKV.mmkvWithID(MmkvManager.ID_SETTING, MMKV.MULTI_PROCESS_MODE)
        val baseUrl = settings.decodeString(BASE_URL_KEY, context.getString(R.string.base_url))!!
        api.fetchConfig(api.buildConfigUrl(baseUrl, CONFIG_NAME), object : ResponseListener {
            override fun onResponse(response: String) {
                // A body that does not parse ends the chain at onFailure, so nothing is stored and
                // the server list is not requested. A missing status is stored as 3, the same
                // default checkStatus uses.
                val config = parse(response, Data.AppConfig::class.java) ?: return onFailure()
                store.encode(ApiStringKeys.CONFIG.key, response)
                store.encode(ApiStatusKeys.STATUS_VAL.key, config.status ?: 3)
                api.fetchConfig(api.buildServersUrl(baseUrl, SERVERS_NAME), object : ResponseListener {
                    override fun onResponse(response: String) {
                        parse(response, Data.ParsedConfig::class.java) ?: return onFailure()
                        store.encode(ApiStringKeys.SERVERS.key, response)
                        // A successful load with nothing selected picks the first config of the
                        // first visible category.
                        if (getSelectedConfig() == null) selectConfig()
                        listener?.onResponse(response)
                    }

                    override fun onFailure() {
                        listener?.onFailure()
                    }
                })
            }

            override fun onFailure() {
                listener?.onFailure()
            }
        })
    }

    /**
     * Gson parse errors are RuntimeExceptions, so bad JSON gives null, as missing JSON does.
     */
    private fun <T> parse(json: String?, type: Class<T>): T? =
        try { gson.fromJson(json, type) } catch (e: RuntimeException) { null }

    /**
     * Nothing is cached; each call reads and parses the stored text again.
     */
    fun getParsedConfig(): Data.ParsedConfig? = parse(store.decodeString(ApiStringKeys.SERVERS.key), Data.ParsedConfig::class.java)

    private fun getAppConfig(): Data.AppConfig? = parse(store.decodeString(ApiStringKeys.CONFIG.key), Data.AppConfig::class.java)

    fun getAdConfig(): Data.AdConfig? = getAppConfig()?.adConfig

    fun getVersionConfig(): Data.VersionConfig? = getAppConfig()?.versionConfig

    /**
     * Categories whose visible is null or false are left out.
     */
    private fun visibleCategories(): List<Data.ParsedCategory> =
        getParsedConfig()?.categories.orEmpty().filter { it.visible == true }

    fun setItemChangeListener(listener: ServersActivity.ItemChangeListener?) {
        itemChangeListener = listener
    }

    fun selectCategory(name: String?, position: Int) {
        store.encode(ApiStringKeys.CATEGORY.key, name ?: "")
        itemChangeListener?.onServerChanged(position)
    }

    /**
     * Stores the config and the name of the visible category that holds it; with no config, the
     * first config of the first visible category. notify tells the item-change listener.
     */
    @JvmOverloads
    fun selectConfig(config: Data.StrConfig? = null, notify: Boolean = false) {
        val categories = visibleCategories()
        val chosen = config ?: categories.firstOrNull { !it.configs.isNullOrEmpty() }?.configs?.first() ?: return
        // indexOfFirst compares with equals. A config that is in no visible category gives -1, an
        // empty category name and -1 for the listener.
        val position = categories.indexOfFirst { it.configs.orEmpty().contains(chosen) }
        store.encode(ApiStringKeys.SELECTED.key, gson.toJson(chosen))
        store.encode(ApiStringKeys.CATEGORY.key, categories.getOrNull(position)?.name ?: "")
        if (notify) itemChangeListener?.onServerChanged(position)
    }

    fun getSelectedConfig(): Data.StrConfig? = parse(store.decodeString(ApiStringKeys.SELECTED.key), Data.StrConfig::class.java)

    /** The selected config's text, or with name true the name of its category. */
    fun getServerInfo(name: Boolean = false): String? =
        if (name) store.decodeString(ApiStringKeys.CATEGORY.key) else getSelectedConfig()?.decrypted

    /** 1 when the selected config is for V2Ray (a share link or file://), else 2 for OpenVPN. */
    fun getVpnType(): Int {
        val text = getServerInfo()?.trim() ?: ""
        val shareLink = EConfigType.values().any { it != EConfigType.CUSTOM && text.startsWith(it.protocolScheme) }
        return if (shareLink || text.startsWith("file://")) 1 else 2
    }

    /**
     * Selects the config after the current one over the visible categories, wrapping at the end,
     * and appends "<config name>#<category name>|:<index>" to the raw data.
     */
    fun requestNewServer(callback: ResponseCallback) {
        val configs = visibleCategories().flatMap { category -> category.configs.orEmpty().map { category to it } }
        if (configs.isNotEmpty()) {
            val selected = getSelectedConfig()
            // Example: with 3 configs and the selected one at index 2, (2 + 1) % 3 is 0, which
            // wraps to the first. A selection not in the list gives -1 + 1 = 0, also the first.
            val index = (configs.indexOfFirst { it.second == selected } + 1) % configs.size
            val (category, config) = configs[index]
            selectConfig(config)
            val raw = MMKV.mmkvWithID(MmkvManager.ID_SERVER_RAW, MMKV.MULTI_PROCESS_MODE)
            val lines = raw.decodeString(ServerRawKeys.RAW_DATA_STRING_KEY.key, "")
            raw.encode(ServerRawKeys.RAW_DATA_STRING_KEY.key, "$lines${config.name}#${category.name}|:$index\n")
        }
        // The callback runs even when there are no visible configs, and then the selection stays
        // as it was.
        callback.onSuccess()
    }

    fun countStart() {
        // Adds one to the start count, which decides the first-run dialogs and the rating prompt.
        store.encode(ApiStatusKeys.RUNS.key, getFirstRunStep() + 1)
    }

    /** The number of app starts. */
    fun getFirstRunStep(): Int = store.decodeInt(ApiStatusKeys.RUNS.key, 0)

    /**
     * True only while the count is exactly 3.
     */
    fun shouldShowRate(): Boolean = getFirstRunStep() == 3

    fun isConnected(): Boolean = store.decodeBool(ApiBooleanKeys.IS_CONNECTED.key, false)

    /**
     * Returns the status that reload stored, or 3 when there is none; neither argument changes the
     * result.
     */
    fun checkStatus(apiResponseCallback: ResponseCallback? = null, showNotifications: Boolean = false): Int {
        return store.decodeInt(ApiStatusKeys.STATUS_VAL.key, 3)
    }

    fun setConnected(isConnected: Boolean) {
        store.encode(ApiBooleanKeys.IS_CONNECTED.key, isConnected)
    }

    companion object {
        private const val STORE_ID = "API"
        const val BASE_URL_KEY = "api-base-url"
        private const val CONFIG_NAME = "config"
        private const val SERVERS_NAME = "list"
        private var context: Context? = null
        /**
         * Built on first use with whatever context getInstance saved; contexts passed later are
         * ignored.
         */
        private val instance: ApiRepository by lazy { ApiRepository(context) }

        fun getInstance(context: Context): ApiRepository {
            // Only the application context is kept, so the singleton never holds an activity.
            if (Companion.context == null) {
                Companion.context = context.applicationContext
            }
            return instance
        }
    }

    interface ResponseCallback {
        fun onSuccess()
    }

    interface ResponseListener {
        fun onResponse(response: String)
        fun onFailure()
    }

    private enum class ApiBooleanKeys(val key: String) {
        IS_CONNECTED("isConnected")
    }

    private enum class ApiStatusKeys(val key: String) {
        STATUS_VAL("api-status-val"),
        RUNS("app-runs")
    }

    private enum class ApiStringKeys(val key: String) {
        CONFIG("config-json"),
        SERVERS("servers-json"),
        SELECTED("selected-config"),
        CATEGORY("selected-category")
    }
}
