package com.velvovik.mediation.core

import com.velvovik.internal.services.Sdk

/** An init request of one adapter for a CAS id; test mode follows the SDK unless given. */
class MediationRequest(val adapter: MediationAdapter, casId: String, private val testMode: Boolean?) {

    fun isTestRequest(): Boolean = testMode ?: Sdk.isTestMode()

    fun initialize() = adapter.initAds(this)
}
