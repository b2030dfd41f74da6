package com.velvovik.internal.services

import com.velvovik.internal.mediation.InitObserver
import com.velvovik.internal.mediation.MainAdAdapter

/** Settings of the services that come with a configuration: the A/B test group, like "B-2". */
internal class ServiceSettings : InitObserver {
    @Volatile
    var abTest: String? = null
        private set

    override fun attachTo(adapter: MainAdAdapter) {
        adapter.configData.pendingJson?.let { abTest = it.optString("abTest").takeIf { test -> test.isNotEmpty() } }
    }
}
