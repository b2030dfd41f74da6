package com.velvovik.internal.mediation

import android.util.Log
import com.velvovik.internal.Utils
import com.velvovik.mediation.core.MediationAdapter
import v0.Global

/** The mediated networks; the ordinal is the network's index in the configuration. */
enum class AdNetwork(val label: String) {
    ADMOB("AdMob"),
    APPLOVIN("AppLovin"),
    MAX("Max"),
    IRONSOURCE("IronSource"),
    UNITY("Unity"),
    VUNGLE("Vungle"),
    MINTEGRAL("Mintegral"),
    PANGLE("Pangle"),
    INMOBI("InMobi"),
    FACEBOOK("Facebook");

    private var adapter: MediationAdapter? = null
    private var disabled = false

    /**
     * The network's adapter, `com.velvovik.adapters.<label>.<Label>Adapter`, created once, or
     * MediationAdapters.empty when the network is disabled or its adapter is not in the app.
     */
    @Synchronized
    fun getAdapter(logAbsent: Boolean): MediationAdapter {
        if (disabled) return MediationAdapters.empty
        adapter?.let { return it }
        val cls = Utils.findClass("com.velvovik.adapters." + label.lowercase() + "." + label + "Adapter")
        if (cls == null) {
            if (logAbsent || Global.settings.debugMode) Log.println(Log.DEBUG, "CAS.AI", "$label: Adapter not found")
            return MediationAdapters.empty
        }
        return (cls.getDeclaredConstructor().newInstance() as MediationAdapter).also {
            it.config.setNetworkName(label)
            it.config.registerAdapter(ordinal, it)
            adapter = it
        }
    }

    companion object {
        @JvmStatic
        fun byIndex(index: Int): AdNetwork = values()[index]

        @JvmStatic
        fun byLabel(label: String): AdNetwork? = values().firstOrNull { it.label.equals(label, true) }

        /** Turns off the named networks, which then give the empty adapter. */
        @JvmStatic
        fun disableNetworks(names: Iterable<String>, reason: String) {
            for (name in names) {
                val network = byLabel(name.trim()) ?: continue
                synchronized(network) { network.disabled = true }
                Log.println(Log.INFO, "CAS.AI", "${network.label}: disabled by $reason")
            }
        }
    }
}
