package com.velvovik.internal.services

import android.util.Log
import com.velvovik.internal.ErrorText
import com.velvovik.internal.Logs
import com.velvovik.internal.mediation.InitObserver
import com.velvovik.internal.mediation.MainAdAdapter

/** Tenjin attribution: its SDK is called by reflection with the "tenjin_key" of the configuration. */
internal class TenjinService : InitObserver {
    @Volatile
    var apiKey: String? = null
        private set
    @Volatile
    var cachedInstance: Any? = null
        private set

    override fun attachTo(adapter: MainAdAdapter) {
        apiKey = adapter.config.getString("tenjin_key")
    }

    /** The SDK's instance for the API key, from its static getInstance(Context, String). */
    fun getInstance(tenjinClass: Class<*>): Any? {
        cachedInstance?.let { return it }
        val key = apiKey ?: return null
        return try {
            tenjinClass.getMethod("getInstance", android.content.Context::class.java, String::class.java)
                .invoke(null, Sdk.contextProvider.getApplication(), key).also { cachedInstance = it }
        } catch (e: Throwable) {
            Logs.print("Tenjin Service: Failed to get instance", ErrorText.format(e, StringBuilder(": ")), Log.ERROR, "CAS.AI")
            null
        }
    }

    /** Starts the SDK's session. */
    fun start() {
        val instance = cachedInstance ?: return
        try {
            instance.javaClass.getMethod("connect").invoke(instance)
        } catch (e: Throwable) {
            Logs.print("Tenjin Service: Failed to connect", ErrorText.format(e, StringBuilder(": ")), Log.ERROR, "CAS.AI")
        }
    }
}
