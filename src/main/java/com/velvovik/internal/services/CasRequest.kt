package com.velvovik.internal.services

import com.velvovik.internal.mediation.InitObserver
import com.velvovik.internal.mediation.MainAdAdapter

/** The CAS id's request state: when its configuration was last applied. */
internal class CasRequest(val casId: String) : InitObserver {
    @Volatile
    var appliedAt = 0L
        private set

    override fun attachTo(adapter: MainAdAdapter) {
        appliedAt = System.currentTimeMillis()
    }
}
