package com.velvovik.internal.mediation

/** The app's ad settings that the mediation reads. */
interface AdSettings {
    val debugMode: Boolean

    /** Bit 1 enables interstitial autoload and bit 2 rewarded autoload. */
    val flags: Int
    val interstitialManager: AutoloadSwitch
    val rewardedManager: AutoloadSwitch

    fun loadingMode(): Int

    class AutoloadSwitch {
        var autoload = false
            private set

        fun setAutoload(enabled: Boolean) {
            autoload = enabled
        }
    }
}
