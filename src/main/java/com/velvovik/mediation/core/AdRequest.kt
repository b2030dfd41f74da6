/*
 * Load requests that carry their format and pass any failure to a listener; the subclasses differ
 * only in type, and the native one fixes its format to NATIVE.
 */
package com.velvovik.mediation.core

import com.velvovik.sdk.AdFormat
import u0.AdError

/** A load request of a format whose failure goes to [listener]. */
open class AdRequest(override val format: AdFormat, private val listener: (AdError) -> Unit) : FormatRequest {
    /**
     * Each failure goes straight to the listener; the request keeps no state of its own.
     */
    override fun onFailure(error: AdError) = listener(error)
}

class AdRequestSimple(format: AdFormat, listener: (AdError) -> Unit) : AdRequest(format, listener)

class AdRequestBanner(format: AdFormat, listener: (AdError) -> Unit) : AdRequest(format, listener)

class AdRequestFullScreen(format: AdFormat, listener: (AdError) -> Unit) : AdRequest(format, listener)

class AdRequestNative(listener: (AdError) -> Unit) : AdRequest(AdFormat.NATIVE, listener)
