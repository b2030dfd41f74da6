package com.velvovik.mediation.core

import com.velvovik.internal.services.Sdk
import u0.AdError

/** The base of every network adapter: its configuration, init state and the loads it serves. */
abstract class MediationAdapter {
    val config = AdapterConfig()

    val logTag: String
        get() = config.networkName

    private var initialized = false

    /** The outcome of initAds: success marks the adapter initialized, a failure is kept. */
    val initRequest = InitRequest()

    inner class InitRequest {
        fun onSuccess() {
            initialized = true
            config.initError = null
        }

        fun onFailure(error: AdError) {
            config.initError = error
        }
    }

    fun isInitialized(): Boolean = initialized

    abstract fun getActivityClass(): Class<*>

    abstract fun getAdapterVersion(): String

    abstract fun getSDKVersion(): String

    abstract fun initAds(request: MediationRequest)

    open fun loadAd(request: AdRequestSimple): AdInstance? = null

    open fun loadAd(request: AdRequestBanner): AdInstance? = null

    open fun loadAd(request: AdRequestFullScreen): AdInstance? = null

    open fun loadAd(request: AdRequest): AdInstance? = null

    open fun loadAd(request: AdRequestNative): AdInstance? = null

    internal open fun onUserPrivacyChanged(consent: Sdk.Consent) {}
}
