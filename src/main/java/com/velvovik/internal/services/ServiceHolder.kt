package com.velvovik.internal.services

import com.velvovik.internal.mediation.InitObserver
import com.velvovik.internal.mediation.MainAdAdapter

/** Holds the main adapter that the services were last attached to. */
internal class ServiceHolder : InitObserver {
    @Volatile
    var adapter: MainAdAdapter? = null
        private set

    override fun attachTo(adapter: MainAdAdapter) {
        this.adapter = adapter
    }
}
