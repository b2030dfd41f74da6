package com.velvovik.internal.services

import android.app.Application
import android.os.Build
import com.velvovik.internal.mediation.MainAdAdapter
import org.json.JSONObject

/** Builds the JSON body of the configuration request of the adapter's CAS id. */
internal class RequestBuilder(private val application: Application, val adapter: MainAdAdapter) {
    val requestBuilder = StringBuilder()

    /** The adapter whose log tag the request logs under. */
    val logSource: MainAdAdapter
        get() = adapter

    /** The full body: the CAS id, the app, the device and what the SDK already holds. */
    fun createBody(application: Application) {
        val info = application.packageManager.getPackageInfo(application.packageName, 0)
        val body = defaultBody()
            .put("appVersion", info.versionName ?: "")
            .put("os", "android")
            .put("osVersion", Build.VERSION.SDK_INT)
            .put("device", Build.MODEL ?: "")
            .put("country", Sdk.geoService.country ?: "")
            .put("configState", adapter.configData.state)
        write(body)
    }

    /** The body that a request needs at least. */
    fun createDefaultBody() = write(defaultBody())

    private fun defaultBody() = JSONObject()
        .put("casId", adapter.casId)
        .put("bundle", application.packageName)
        .put("sdk", adapter.getSDKVersion())
        .put("test", Sdk.isTestMode())

    private fun write(body: JSONObject) {
        requestBuilder.setLength(0)
        requestBuilder.append(body.toString())
    }
}
