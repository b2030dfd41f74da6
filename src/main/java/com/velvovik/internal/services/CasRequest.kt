package com.velvovik.internal.services

import com.velvovik.internal.mediation.InitObserver
import com.velvovik.internal.mediation.MainAdAdapter

/** The CAS id's request; nothing in it changes when a configuration is applied. */
internal class CasRequest(val casId: String) : InitObserver {
    override fun attachTo(adapter: MainAdAdapter) {}
}
