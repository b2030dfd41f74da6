package com.velvovik.mediation.core

import com.velvovik.sdk.AdFormat
import u0.AdError

/** A load request of one format; onFailure reports why it can't be served. */
interface FormatRequest {
    val format: AdFormat

    fun onFailure(error: AdError)
}
