package com.velvovik.internal.mediation

import com.velvovik.mediation.core.MediationAdapter
import com.velvovik.sdk.AdFormat

/** One placement of a network for a format, with its price floor. */
class ConfigInstance(val format: AdFormat, val network: AdNetwork, val identifier: String, val floor: Double) {
    var adapter: MediationAdapter? = null
        private set

    /** Binds the network's adapter, so the placement can load. */
    fun start() {
        adapter = network.getAdapter(false)
    }
}
