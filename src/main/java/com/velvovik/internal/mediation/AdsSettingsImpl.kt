package com.velvovik.internal.mediation

/** The app wide settings; attached to the main adapter, they take its "flags" setting. */
internal class AdsSettingsImpl : AdSettingsDefault(""), InitObserver {
    override fun attachTo(adapter: MainAdAdapter) {
        flags = adapter.config.getInt("flags", flags)
        adapter.adSettings = this
    }
}
