/*
 * Runs one configuration request on the calling thread and reduces every outcome to a single
 * main-thread call on the adapter: applyRemoteConfig with the parsed answer, or onInitError with a
 * short text. The shared post helper, which TrackingService also uses, only sends the body;
 * reading the answer is left to the caller.
 */
package com.velvovik.internal.services

import com.velvovik.internal.Utils
import com.velvovik.internal.mediation.ConfigStore
import com.velvovik.sdk.base.Threads
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

/**
 * Posts the configuration request to [url], or to the "cas.config.url" setting when it is null.
 * The answer goes to the adapter's applyRemoteConfig, cached first when [cache] is set; a failure
 * goes to its onInitError, both on the main thread.
 */
internal class RequestJob(
    private val body: CharSequence,
    private val builder: RequestBuilder,
    private val url: String?,
    private val cache: Boolean
) : Runnable {

    override fun run() {
        val adapter = builder.adapter
        // With no url, no meta-data entry and no system property, the error is set without any
        // connection being made.
        val address = url ?: Sdk.getMetadata("cas.config.url")
        val error = if (address == null) "Connection failed" else try {
            val connection = post(address, body.toString())
            val code = connection.responseCode
            // From 400 up the error stream is read; when it is null the text is empty, JSONObject
            // then throws and the result is "Server error".
            val stream = if (code < 400) connection.inputStream else connection.errorStream
            val text = stream?.use { it.reader().readText() } ?: ""
            connection.disconnect()
            when {
                code >= 500 -> "Server error"
                else -> {
                    val json = JSONObject(text)
                    // A server "error" text wins over the status code: a 403 with {"error":"Bad
                    // id"} reports "Bad id", while a 404 without one reports "Server error".
                    val message = json.optString("error")
                    if (message.isNotEmpty()) message
                    else if (code != 200) "Server error"
                    else {
                        if (cache) ConfigStore.writeCache(Sdk.contextProvider.getApplication(), Utils.hash(adapter.casId), text)
                        Threads.post { adapter.applyRemoteConfig(json) }
                        null
                    }
                }
            }
        } catch (e: SocketTimeoutException) {
            "Bad internet"
        } catch (e: IOException) {
            "Connection failed"
        } catch (e: JSONException) {
            "Server error"
        }
        if (error != null) Threads.post { adapter.onInitError(error) }
    }

    companion object {
        /** Sends the JSON body; the connection then gives the answer. */
        fun post(address: String, body: String): HttpURLConnection {
            val connection = URL(address).openConnection() as HttpURLConnection
            // A connect or read that takes longer than 15 seconds throws SocketTimeoutException,
            // which run reports as "Bad internet".
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
            return connection
        }
    }
}
