package com.velvovik.internal.mediation

import com.velvovik.sdk.AdFormat
import org.json.JSONObject

/**
 * A mediation configuration: its state (0 none, 1 stored, 2 from the server), where it came
 * from, the floor of each format, each network's settings by AdNetwork index and the placements.
 */
class ConfigData() {
    var state = 0
    var source = "none"
    val floors = DoubleArray(AdFormat.values().size)
    val networkSettings = arrayOfNulls<JSONObject>(AdNetwork.values().size)
    val configs = ArrayList<ConfigInstance>()

    /** The JSON still to be applied by MainAdAdapter.applyRemoteConfig. */
    var pendingJson: JSONObject? = null

    /** Reads {"floors": {format: floor}, "networks": {network: {...}}, "formats": {format: [{"net", "id", "floor"}]}}. */
    constructor(json: JSONObject, casId: String) : this() {
        source = "server"
        pendingJson = json
        json.optJSONObject("floors")?.let { floors ->
            for (name in floors.keys()) AdFormat.byName(name)?.let { this.floors[it.typeIndex()] = floors.optDouble(name, 0.0) }
        }
        json.optJSONObject("networks")?.let { networks ->
            for (name in networks.keys()) AdNetwork.byLabel(name)?.let { networkSettings[it.ordinal] = networks.optJSONObject(name) }
        }
        json.optJSONObject("formats")?.let { formats ->
            for (name in formats.keys()) {
                val format = AdFormat.byName(name) ?: continue
                val list = formats.optJSONArray(name) ?: continue
                for (i in 0 until list.length()) {
                    val item = list.optJSONObject(i) ?: continue
                    val network = AdNetwork.byLabel(item.optString("net")) ?: continue
                    configs.add(ConfigInstance(format, network, item.optString("id", "$casId-$name-$i"), item.optDouble("floor", 0.0)))
                }
            }
        }
    }

    /** Adds what [other] has and this lacks; the more actual state and its source win. */
    fun merge(other: ConfigData) {
        for (config in other.configs) {
            if (configs.none { it.identifier == config.identifier }) configs.add(config)
        }
        for (i in networkSettings.indices) {
            if (networkSettings[i] == null) networkSettings[i] = other.networkSettings[i]
        }
        for (i in floors.indices) {
            if (floors[i] == 0.0) floors[i] = other.floors[i]
        }
        other.pendingJson?.let { pendingJson = it }
        if (other.state > state) {
            state = other.state
            source = other.source
        }
    }
}
