package com.velvovik.internal.mediation

import com.velvovik.mediation.core.MediationAdapter
import com.velvovik.mediation.core.MediationRequest

object MediationAdapters {
    /** Stands for a network whose adapter is absent or disabled: it loads nothing. */
    @JvmField
    val empty: MediationAdapter = object : MediationAdapter() {
        override fun getActivityClass(): Class<*> = javaClass
        override fun getAdapterVersion(): String = ""
        override fun getSDKVersion(): String = ""
        override fun initAds(request: MediationRequest) {}
    }
}
