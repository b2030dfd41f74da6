package com.velvovik.internal.mediation

/** A part that takes its settings from the main adapter each time a configuration is applied. */
internal interface InitObserver {
    fun attachTo(adapter: MainAdAdapter)
}
