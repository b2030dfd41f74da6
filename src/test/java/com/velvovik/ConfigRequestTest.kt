/*
 * Tests the full init path against a local ConfigServer. Each test starts the SDK, points the
 * cas.config.url property at the server, builds an adapter with a recording listener, starts init
 * through createInitConfig and runs the main looper until a result arrives. The outcomes checked
 * are a known id applied and cached, an unknown id, a stopped server, and the init errors that
 * onInitError maps its messages to.
 */
package com.velvovik

import android.content.Context
import android.net.ConnectivityManager
import com.velvovik.internal.Utils
import com.velvovik.internal.mediation.ConfigStore
import com.velvovik.internal.mediation.MainAdAdapter
import configserver.ConfigServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import u0.AdError
import u0.InitResult

@RunWith(RobolectricTestRunner::class)
class ConfigRequestTest {
    private val server = ConfigServer()

    @Before
    fun start() {
        startSdk()
        // This is set after startSdk because startSdk clears this property; in the other order
        // every request would miss the server.
        System.setProperty("cas.config.url", server.url() + "/config")
    }

    @After
    fun stop() = server.stop()

    private fun init(casId: String): Pair<MainAdAdapter, InitResult> {
        val (adapter, results) = listened(casId)
        // The !! fails the test if createInitConfig returns null; results are posted to the main
        // looper, so idleUntil has to run it.
        adapter.config.createInitConfig(casId, null)!!.initialize()
        idleUntil { results.isNotEmpty() }
        // single() fails if the listener heard no result or more than one.
        return adapter to results.single()
    }

    @Test
    fun knownIdIsAppliedFromTheServerAndCached() {
        val (adapter, result) = init("com.example.demo")
        assertEquals(null to "server", result.error() to result.source)
        assertEquals(2, adapter.configData.state)
        // The cache is keyed by the hashed CAS id, and the config read back is expected to hold 4
        // entries.
        val cached = ConfigStore.readCache(RuntimeEnvironment.getApplication(), Utils.hash("com.example.demo"), "com.example.demo")
        assertEquals(4, cached!!.configs.size)
    }

    @Test
    fun unknownIdIsNotRegistered() {
        val (adapter, result) = init("com.unknown.app")
        assertEquals("Not registered ID", result.error())
        // Code 10 is the configuration error code.
        assertEquals(10, adapter.config.initError!!.code)
    }

    @Test
    fun stoppedServerIsAConnectionError() {
        // The server is stopped before init, so the request can't connect.
        server.stop()
        val (adapter, result) = init("com.example.demo")
        assertEquals("Connection failed", result.error())
        assertSame(AdError.CONNECTION_ERROR, adapter.config.initError)
    }

    @Test
    fun initErrorsMapToTheirOutcomes() {
        val (adapter, results) = listened("com.a.errors")
        // A server error is expected to give code 0; a bad internet message is expected to reach
        // listeners as Connection failed.
        adapter.onInitError("Server error")
        assertEquals(0, adapter.config.initError!!.code)
        adapter.onInitError("Bad internet")
        idleUntil { true }
        assertEquals("Connection failed", results.last().error())

        adapter.configData.configs.addAll(config("""{"Banner":[{"net":"AdMob","id":"b1"}]}""").let {
            com.velvovik.internal.mediation.ConfigData(it, "com.a.errors").configs
        })
        // With a config present, two Connection failed errors are expected to keep
        // CONNECTION_ERROR and the third to clear initError.
        adapter.onInitError("Connection failed")
        adapter.onInitError("Connection failed")
        assertSame(AdError.CONNECTION_ERROR, adapter.config.initError)
        adapter.onInitError("Connection failed")
        assertNull(adapter.config.initError)

        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, even a server error is expected to become CONNECTION_ERROR.
        shadowOf(manager).setActiveNetworkInfo(null)
        adapter.onInitError("Server error")
        assertSame(AdError.CONNECTION_ERROR, adapter.config.initError)
    }
}
