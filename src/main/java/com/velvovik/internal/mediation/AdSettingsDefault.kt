package com.velvovik.internal.mediation

/** The settings of a CAS id before any were applied: both autoloads on, loading mode 0. */
open class AdSettingsDefault(val casId: String) : AdSettings {
    override var debugMode = false
    override var flags = 6
    override val interstitialManager = AdSettings.AutoloadSwitch()
    override val rewardedManager = AdSettings.AutoloadSwitch()
    private var mode = 0

    override fun loadingMode(): Int = mode

    fun setLoadingMode(mode: Int) {
        this.mode = mode
    }
}
