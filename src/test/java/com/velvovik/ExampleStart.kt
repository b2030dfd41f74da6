/*
 * Runs one example start of the library under Robolectric. It reads the CAS id and test mode from
 * system properties, starts a local ConfigServer or stops it at once, inits a MainAdAdapter and
 * waits up to 20 seconds for its init result. It then asks for one ad of each format and starts
 * any slot that comes back, printing every outcome.
 */
package com.velvovik

import android.os.Looper
import com.velvovik.internal.mediation.AdSettingsDefault
import com.velvovik.internal.mediation.AdSlot
import com.velvovik.internal.mediation.MainAdAdapter
import com.velvovik.internal.services.Sdk
import com.velvovik.mediation.core.AdRequest
import com.velvovik.mediation.core.AdRequestBanner
import com.velvovik.mediation.core.AdRequestFullScreen
import com.velvovik.mediation.core.AdRequestNative
import com.velvovik.mediation.core.AdRequestSimple
import com.velvovik.sdk.AdFormat
import configserver.ConfigServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import u0.InitResult
import v0.Global

/**
 * The example start, run by `mvn -q -Pexample test` under Robolectric as the Android host:
 * -Dcas.id=<CAS id> (com.example.demo), -Dcas.test=true for test ad mode,
 * -Dcas.server=stopped to start without the configuration server.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleStart {

    @Test
    fun main() {
        val casId = System.getProperty("cas.id")?.takeIf { it.isNotEmpty() } ?: "com.example.demo"
        // Sends Robolectric's log output to standard output, so the library's logs show in the
        // run.
        ShadowLog.stream = System.out
        (Global.settings as AdSettingsDefault).debugMode = true
        // Only the exact text true turns test mode on; a missing property gives false.
        Sdk.testMode = System.getProperty("cas.test") == "true"

        val server = ConfigServer()
        System.setProperty("cas.config.url", server.url() + "/config")
        // The server is stopped right after its URL is set, so the run takes the path where the
        // configuration can't be fetched.
        if (System.getProperty("cas.server") == "stopped") server.stop()
        try {
            val app = RuntimeEnvironment.getApplication()
            Sdk.contextProvider.attach(app)

            val adapter = MainAdAdapter(app, casId)
            var result: InitResult? = null
            adapter.addInitListener { result = it }
            // The safe call skips init when createInitConfig returns null; the wait below then
            // ends only on its 20 second limit, and null is printed.
            adapter.config.createInitConfig(casId, null)?.initialize()
            val end = System.currentTimeMillis() + 20000
            while (result == null && System.currentTimeMillis() < end) {
                // Idling the main looper runs posted tasks such as the listener call, and the 20
                // ms sleep gives background jobs time between rounds.
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            println("Init result: $result")

            for (format in AdFormat.values()) {
                val failed = { error: u0.AdError -> println("Load ${format.typeName()}: $error") }
                // Each format gets its own request type, and the when expression must cover every
                // AdFormat value, so a new format won't compile here until it is handled.
                val ad = when (format) {
                    AdFormat.BANNER -> adapter.loadAd(AdRequestBanner(format, failed))
                    AdFormat.MEDIUM_RECTANGLE -> adapter.loadAd(AdRequest(format, failed))
                    AdFormat.INTERSTITIAL, AdFormat.REWARDED -> adapter.loadAd(AdRequestFullScreen(format, failed))
                    AdFormat.APP_OPEN -> adapter.loadAd(AdRequestSimple(format, failed))
                    AdFormat.NATIVE -> adapter.loadAd(AdRequestNative(failed))
                }
                (ad as? AdSlot)?.let { slot ->
                    slot.callback = { _, error -> println("Load ${format.typeName()}: " + (error ?: "loaded")) }
                    // A slot is printed with its wrappers' identifiers before loading starts; the
                    // callback set above then prints either loaded or the error.
                    println("Load ${format.typeName()}: slot of " + slot.wrappers.joinToString { it.config.identifier })
                    slot.startLoading()
                }
            }
        } finally {
            // The server is stopped even when the run throws.
            server.stop()
        }
    }
}
