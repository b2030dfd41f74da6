package com.velvovik.internal.services

import android.util.Log
import com.velvovik.internal.ErrorText
import com.velvovik.internal.Logs
import com.velvovik.internal.mediation.InitObserver
import com.velvovik.internal.mediation.MainAdAdapter
import com.velvovik.sdk.base.Threads
import java.io.File

/**
 * Sends queued tracking events, one JSON object a line in the event files, to the configured
 * server together with the common parameters of the app.
 */
internal class TrackingService : InitObserver {
    var trackingLevel = 0
    var serverUrl = ""
    var commonParams = ""
    var casIdHash = ""
    var eventsFile: File? = null
    var tempEventsFile: File? = null
    var eventNumber = 0
    val events = ArrayList<String>()

    override fun attachTo(adapter: MainAdAdapter) {
        trackingLevel = adapter.config.getInt("tracking_level", 0)
        serverUrl = adapter.config.getString("tracking_url") ?: ""
    }

    /** A task that sends up to [limit] queued events, or null when none are queued. */
    fun nextTask(limit: Int): Runnable? {
        val batch = synchronized(events) { events.take(limit) }
        if (batch.isEmpty() || serverUrl.isEmpty()) return null
        return Runnable { Threads.launch { send(batch) } }
    }

    private fun send(batch: List<String>) {
        val body = "{$commonParams,\"event_number\":$eventNumber,\"events\":[${batch.joinToString(",")}]}"
        try {
            val connection = RequestJob.post(serverUrl, body)
            val code = connection.responseCode
            connection.disconnect()
            if (code !in 200..299) throw java.io.IOException("HTTP $code")
        } catch (e: Throwable) {
            Logs.print("Tracking Service: Send events", ErrorText.format(e, StringBuilder(": ")), Log.ERROR, "CAS.AI")
            return
        }
        val left = synchronized(events) {
            events.removeAll(batch.toSet())
            events.toList()
        }
        eventNumber += batch.size
        Sdk.getPreferences().edit().putInt("cas_track_number$casIdHash", eventNumber).apply()
        eventsFile?.writeText(left.joinToString("") { it + "\n" })
        tempEventsFile?.delete()
    }

    companion object {
        /** Adds the events of the file, when it exists, to [events]. */
        @JvmStatic
        fun readEvents(file: File?, events: MutableList<String>) {
            if (file == null || !file.exists()) return
            val lines = file.readLines().filter { it.isNotBlank() }
            synchronized(events) {
                for (line in lines) if (!events.contains(line)) events.add(line)
            }
        }
    }
}
