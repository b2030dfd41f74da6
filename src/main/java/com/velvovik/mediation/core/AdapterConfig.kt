package com.velvovik.mediation.core

import com.velvovik.internal.mediation.ConfigData
import org.json.JSONObject
import u0.AdError

/**
 * The settings of one adapter: its CAS id, network name and type, the init error, the shared
 * "mainConfig" values and the network's own settings from the configuration.
 */
class AdapterConfig {
    var casId: String = ""
        private set
    var networkName: String = ""
        private set
    var networkType: Int = -1
        private set
    var adapter: MediationAdapter? = null
        private set
    var initError: AdError? = null
    var refreshInterval: Long = 0
        private set
    var networkInfo: JSONObject? = null
        private set

    /** Guards [mainConfig]. */
    val lock = Any()
    var mainConfig: Map<String, String>? = null

    fun assignId(casId: String) {
        this.casId = casId
    }

    fun setNetworkName(name: String) {
        networkName = name
    }

    fun registerAdapter(type: Int, adapter: MediationAdapter) {
        networkType = type
        this.adapter = adapter
    }

    fun setRefreshInterval(interval: Long) {
        refreshInterval = interval
    }

    /** Takes the network's settings from [data], unless [info] gives them. */
    fun applyConfig(data: ConfigData, info: JSONObject?) {
        networkInfo = info ?: data.networkSettings.getOrNull(networkType)
    }

    /** An init request for this adapter, or null when it is initialized already. */
    fun createInitConfig(casId: String, testMode: Boolean?): MediationRequest? {
        val owner = adapter ?: return null
        if (owner.isInitialized()) return null
        return MediationRequest(owner, casId, testMode)
    }

    /** A value from the shared settings, else from the network's own. */
    fun getString(key: String): String? =
        synchronized(lock) { mainConfig?.get(key) } ?: networkInfo?.let { if (it.has(key)) it.optString(key) else null }

    fun getInt(key: String, default: Int): Int = getString(key)?.toIntOrNull() ?: default

    fun getBoolean(key: String): Boolean = getString(key).let { it == "true" || it == "1" }
}
