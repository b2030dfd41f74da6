/*
 * Tests MainAdAdapter directly: configs come in through applyRemoteConfig and errors through
 * onInitError, and each test reads the adapter's configData, init error, listener results, load
 * answers, settings and log. It covers how construction picks cached or empty data and merges it
 * in test mode, init from a test id or from the cache, listener delivery, load errors, slot
 * caching and rebuilding, tracking and autoload flags, and disabling a configuration. A
 * ConfigServer is used only to receive tracking.
 */
package com.velvovik

import com.velvovik.internal.Utils
import com.velvovik.internal.mediation.AdNetwork
import com.velvovik.internal.mediation.AdSettingsDefault
import com.velvovik.internal.mediation.AdSlot
import com.velvovik.internal.mediation.ConfigStore
import com.velvovik.internal.mediation.MediationAdapters
import com.velvovik.mediation.core.AdRequestBanner
import com.velvovik.mediation.core.AdRequestNative
import com.velvovik.sdk.AdFormat
import configserver.ConfigServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import u0.AdError
import v0.Global

@RunWith(RobolectricTestRunner::class)
class MainAdAdapterTest {
    /**
     * A single banner entry whose identifier b1 is looked up later in wrappers and in the log.
     */
    private val banner = """{"Banner":[{"net":"AdMob","id":"b1","floor":1.0}]}"""

    @Before
    fun start() = startSdk()

    @Test
    fun constructionReadsCacheElseEmptyAndMergesIntoTestConfig() {
        val app = RuntimeEnvironment.getApplication()
        // With no cache for the id, the source is expected to be none.
        assertEquals("none", listened("com.a.none").first.configData.source)

        // The cache is written under the hashed id before construction, which is what lets the
        // next adapter read it.
        ConfigStore.writeCache(app, Utils.hash("com.a.cached"), config(banner).toString())
        val cached = listened("com.a.cached").first.configData
        assertEquals("cache" to 2, cached.source to cached.state)

        // In test mode the cached data is expected to be merged, giving AdFormat.values().size + 1
        // configs, 6 + 1 = 7, with the source still cache.
        startSdk(testMode = true)
        val merged = listened("com.a.cached").first.configData
        assertEquals("cache", merged.source)
        assertEquals(AdFormat.values().size + 1, merged.configs.size)
    }

    @Test
    fun testRequestWithoutDotAndActualCacheInitWithoutRequest() {
        startSdk(testMode = true)
        // A CAS id without a dot in test mode is expected to init with no error and the source
        // test.
        val (adapter, results) = listened("demo")
        adapter.config.createInitConfig("demo", null)!!.initialize()
        idleUntil { results.isNotEmpty() }
        assertEquals(null to "test", results.single().error() to results.single().source)

        startSdk()
        ConfigStore.writeCache(RuntimeEnvironment.getApplication(), Utils.hash("com.a.cached"), config(banner).toString())
        val (cached, heard) = listened("com.a.cached")
        // With a cache present, init is expected to finish with the source cache and to mark the
        // adapter initialized.
        cached.config.createInitConfig("com.a.cached", null)!!.initialize()
        idleUntil { heard.isNotEmpty() }
        assertEquals(null to "cache", heard.single().error() to heard.single().source)
        assertTrue(cached.isInitialized())
    }

    @Test
    fun listenersHearOnThePostedThreadAndStayAfterAnError() {
        val (adapter, results) = listened("com.a.listen")
        // A throwing listener sits between two recording ones, so the test shows that its failure
        // doesn't stop the listener after it.
        adapter.addInitListener { throw IllegalStateException("listener failed") }
        val later = ArrayList<String?>()
        adapter.addInitListener { later.add(it.error()) }

        adapter.onInitError("Not registered ID")
        // Nothing is heard before idling, so results come through the main looper and not from
        // inside onInitError.
        assertTrue(results.isEmpty())
        idleUntil { results.isNotEmpty() }
        assertEquals(listOf<String?>("Not registered ID"), later)
        // An unregistered id is expected to report status 11 and to leave the adapter
        // uninitialized.
        assertEquals(11, results.single().status)
        assertFalse(adapter.isInitialized())

        adapter.applyRemoteConfig(config(banner))
        idleUntil { results.size == 2 }
        assertEquals(listOf(null, "server"), listOf(results[1].error(), results[1].source))
        assertTrue(adapter.isInitialized())
        // Once the adapter is initialized, a further error is expected to reach no listener, so
        // the count stays 2.
        adapter.onInitError("Other")
        idleUntil { true }
        assertEquals(2, results.size)
    }

    @Test
    fun loadAdAnswersErrorsThenCachesAndRebuildsSlots() {
        val (adapter, _) = listened("com.a.load")
        val errors = ArrayList<AdError>()
        // Before any init, loadAd returns null and reports NOT_READY through onFailure; after a
        // connection failure it reports CONNECTION_ERROR.
        assertNull(adapter.loadAd(AdRequestBanner(AdFormat.BANNER) { errors.add(it) }))
        assertSame(AdError.NOT_READY, errors.last())
        adapter.onInitError("Bad internet")
        adapter.loadAd(AdRequestBanner(AdFormat.BANNER) { errors.add(it) })
        assertSame(AdError.CONNECTION_ERROR, errors.last())

        adapter.applyRemoteConfig(config(banner))
        // The config has only a Banner, so a Native load is expected to fail with configuration
        // code 10 that names the format.
        assertNull(adapter.loadAd(AdRequestNative { errors.add(it) }))
        assertEquals(10, errors.last().code)
        assertTrue(errors.last().message.contains("for the Native Ad format"))

        val slot = adapter.loadAd(AdRequestBanner(AdFormat.BANNER) { errors.add(it) }) as AdSlot
        // While the config is unchanged, a second banner load is expected to return the same slot.
        assertSame(slot, adapter.loadAd(AdRequestBanner(AdFormat.BANNER) { errors.add(it) }))
        val outcomes = ArrayList<AdError?>()
        slot.callback = { _, error -> outcomes.add(error) }

        // A new banner config is expected to rebuild the slot from b2 only, to end the old slot
        // with an error of code 3 and to clear its callback.
        adapter.applyRemoteConfig(config("""{"Banner":[{"net":"Vungle","id":"b2","floor":2.0}]}"""))
        val rebuilt = adapter.loadAd(AdRequestBanner(AdFormat.BANNER) { errors.add(it) }) as AdSlot
        assertNotSame(slot, rebuilt)
        assertEquals(listOf("b2"), rebuilt.wrappers.map { it.config.identifier })
        assertEquals(3, outcomes.single()!!.code)
        assertNull(slot.callback)
    }

    @Test
    fun runSendsTrackingEventsAndSetsAutoloadFlags() {
        val server = ConfigServer()
        try {
            val app = RuntimeEnvironment.getApplication()
            // A pending event file for the hashed id is written first, so the tracking post
            // expected after the config carries it under events.
            File(app.filesDir, "cas_track_events_" + Utils.hash("com.a.track") + ".dat").writeText("{\"e\":1}\n")
            val (adapter, _) = listened("com.a.track")
            adapter.applyRemoteConfig(config(banner,
                """{"tracking_level":1,"tracking_url":"${server.url()}/track","flags":2}"""))
            idleUntil { server.received().isNotEmpty() }
            val sent = server.received().single()
            assertTrue(sent, sent.startsWith("{\"app_id\":\"com.a.track\",\"country\""))
            // The JSON that was sent is checked as text, so key order matters to these assertions.
            assertTrue(sent, sent.contains("\"config_actual\":2,\"event_number\":0,\"events\":[{\"e\":1}]"))

            val settings = Global.settings as AdSettingsDefault
            assertTrue(settings.interstitialManager.autoload)
            assertFalse(settings.rewardedManager.autoload)
            // Loading mode 5, then an error and a null config, are expected to turn interstitial
            // autoload off, to set refreshInterval to 60000 and to leave network 0 with the empty
            // adapter.
            settings.setLoadingMode(5)
            adapter.onInitError("Other")
            // The property is cleared right after the call so no other test sees it; the log is
            // expected to show a ClassNotFoundException for it.
            System.setProperty("OpenTestSuit", "cas")
            adapter.applyRemoteConfig(null)
            System.clearProperty("OpenTestSuit")
            assertTrue(ShadowLog.getLogs().any { it.msg.startsWith("Service: Open Test Suit failed: ClassNotFoundException") })
            assertFalse(settings.interstitialManager.autoload)
            assertEquals(60000L, adapter.config.refreshInterval)
            assertSame(MediationAdapters.empty, AdNetwork.byIndex(0).getAdapter(false))
        } finally {
            // The tracking server is stopped even if an assertion fails.
            server.stop()
        }
    }

    @Test
    fun disableConfigurationWarns() {
        val (adapter, _) = listened("com.a.disable")
        adapter.applyRemoteConfig(config(banner))
        // The log line is matched exactly, including the Main tag and the identifier b1.
        adapter.disableConfiguration(AdFormat.BANNER, adapter.configData.configs.single())
        assertTrue(ShadowLog.getLogs().any { it.msg == "Main: b1 configuration disabled as invalid" })
    }
}
