package com.velvovik.internal.mediation

import android.os.Bundle
import com.velvovik.mediation.core.AdInstance
import com.velvovik.mediation.core.AdRequest
import com.velvovik.sdk.AdFormat
import u0.AdError

/**
 * The ad of one format: its placements in the order they are tried. [callback] hears the slot
 * and null once an ad is loaded, or the error when no placement could load one.
 */
class AdSlot(val format: AdFormat, val wrappers: List<Wrapper>) : AdInstance {
    var callback: ((AdSlot, AdError?) -> Unit)? = null
    var extras: Bundle? = null

    fun startLoading() {
        for (wrapper in wrappers) {
            wrapper.load(format) ?: continue
            callback?.invoke(this, null)
            return
        }
        callback?.invoke(this, AdError(3, "No fill"))
    }

    /** One placement's load through its network adapter. */
    class Wrapper(val config: ConfigInstance) {
        private var ad: AdInstance? = null

        fun load(format: AdFormat): AdInstance? {
            val adapter = config.adapter ?: config.network.getAdapter(false)
            if (adapter === MediationAdapters.empty || !adapter.isInitialized()) return null
            ad = adapter.loadAd(AdRequest(format) {})
            return ad
        }

        fun destroy() {
            ad = null
        }
    }
}
