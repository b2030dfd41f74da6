package com.velvovik.internal.mediation

import android.content.Context
import com.velvovik.sdk.AdFormat
import java.io.File
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

/** Where configurations are kept: the cache of server answers, the app's assets and test mode. */
object ConfigStore {
    /** A cached answer stays actual (state 2) for a day, then it is only stored data (state 1). */
    private const val ACTUAL_MILLIS = 24 * 60 * 60 * 1000L

    private fun cacheFile(context: Context, hash: String) = File(context.filesDir, "cas_config_$hash.json")

    @JvmStatic
    fun readCache(context: Context, hash: String, casId: String): ConfigData? {
        val file = cacheFile(context, hash)
        if (!file.exists()) return null
        return parse(file.readText(), casId, "cache")?.also {
            it.state = if (System.currentTimeMillis() - file.lastModified() < ACTUAL_MILLIS) 2 else 1
        }
    }

    @JvmStatic
    fun writeCache(context: Context, hash: String, json: String) {
        cacheFile(context, hash).writeText(json)
    }

    /** The configuration that the app bundles as the asset cas_settings<hash>.json. */
    @JvmStatic
    fun readAssets(context: Context, hash: String, casId: String): ConfigData? {
        val text = try {
            context.assets.open("cas_settings$hash.json").use { it.reader().readText() }
        } catch (e: IOException) {
            return null
        }
        return parse(text, casId, "assets")?.also { it.state = 1 }
    }

    /** One test placement for each format. */
    @JvmStatic
    fun testConfig(casId: String): ConfigData = ConfigData().also { data ->
        data.source = "test"
        for (format in AdFormat.values()) {
            data.configs.add(ConfigInstance(format, AdNetwork.ADMOB, "$casId-test-${format.typeName()}", 0.0))
        }
    }

    private fun parse(text: String, casId: String, source: String): ConfigData? = try {
        ConfigData(JSONObject(text), casId).also { it.source = source }
    } catch (e: JSONException) {
        null
    }
}
