package com.velvovik

import android.os.Looper
import com.velvovik.internal.mediation.AdSettingsDefault
import com.velvovik.internal.mediation.MainAdAdapter
import com.velvovik.internal.services.Sdk
import com.velvovik.internal.services.TenjinService
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import u0.InitResult
import v0.Global

/** Sdk is one object for every test: each test starts from its first state, with a new app. */
internal fun startSdk(testMode: Boolean = false) {
    Sdk.testMode = testMode
    Sdk.tenjin = TenjinService()
    Sdk.consent.status = 0
    Sdk.consentFlow.setStatus(0, null)
    (Global.settings as AdSettingsDefault).setLoadingMode(0)
    System.clearProperty("cas.config.url")
    Sdk.contextProvider.attach(RuntimeEnvironment.getApplication())
}

/** Runs the main looper until [done], for jobs that answer from a background thread. */
internal fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10000
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/** An adapter with a listener that keeps every init result it hears. */
internal fun listened(casId: String): Pair<MainAdAdapter, MutableList<InitResult>> {
    val adapter = MainAdAdapter(RuntimeEnvironment.getApplication(), casId)
    val results = ArrayList<InitResult>()
    adapter.addInitListener { results.add(it) }
    return adapter to results
}

internal fun config(formats: String, mainConfig: String = "{}") =
    JSONObject("{\"mainConfig\":$mainConfig,\"formats\":$formats}")
