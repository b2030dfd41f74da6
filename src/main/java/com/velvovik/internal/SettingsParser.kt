package com.velvovik.internal

import org.json.JSONObject

object SettingsParser {
    /** Flattens a settings object into its keys and values as text. */
    @JvmStatic
    fun parse(json: JSONObject): Map<String, String> {
        val result = HashMap<String, String>()
        for (key in json.keys()) {
            if (!json.isNull(key)) result[key] = json.get(key).toString()
        }
        return result
    }
}
