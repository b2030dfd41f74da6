/*
 * Shared helpers for the adapters: `getPlacementId` resolves a placement id from request settings,
 * `toAdError` turns SDK error messages into mediation errors, and `applyWatermark` passes a
 * request extra to an SDK handler. Every ad constructor above calls the first and last of these,
 * and all their failure callbacks use `toAdError`.
 */
package com.velvovik.adapters.mintegral

import ads.AdError
import android.util.Log
import com.velvovik.mediation.MediationLog
import com.velvovik.mediation.core.MediationRequest
import com.mbridge.msdk.out.BaseExtraInterfaceForHandler
import org.json.JSONObject

/**
 * For a format whose key is "x", "x_native_placement" is tried first and "x_placement" is the
 * fallback; the result is null if neither is set.
 */
internal fun MediationRequest.getPlacementId(): String? {
    return getString(format.key() + "_native_placement")
        ?: getString(format.key() + "_placement")
}

/**
 * Exact messages are matched first, then substring checks. No-fill phrases are checked before
 * network ones, so a message that contains both maps to `NO_FILL`.
 */
internal fun String?.toAdError(): AdError {
    return when (this) {
        null -> AdError.NO_FILL
        "EXCEPTION_APP_NOT_FOUND" -> {
            AdError(10, "The appId not registered")
        }
        "EXCEPTION_UNIT_NOT_FOUND",
        "EXCEPTION_UNIT_NOT_FOUND_IN_APP",
        "unit not found app",
        -> AdError(10, "The unitID not found for the App")
        "EXCEPTION_SIGN_ERROR" -> {
            AdError(10, "AppID and appKey do not match correctly")
        }
        "EXCEPTION_UNIT_ADTYPE_ERROR" -> {
            AdError(10, "The ad type of the unitID is invalid")
        }
        "EXCEPTION_FILTER_BY_PLACEMENTID_INCONSISTENT" -> {
            AdError(10, "PlacementId is invalid")
        }
        "EXCEPTION_RETURN_EMPTY" -> {
            AdError.NO_FILL
        }
        "EXCEPTION_IV_RECALLNET_INVALIDATE" -> {
            AdError.NOT_INITIALIZED
        }
        "EXCEPTION_UNIT_BIDDING_TYPE_ERROR" -> {
            AdError(10, "AdUnit created with wrong Bidding type")
        }
        "APP ALREADY INSTALLED" -> {
            AdError(2, "App already installed")
        }
        "init error" -> {
            AdError.NOT_INITIALIZED
        }
        "has no bid" -> {
            AdError.NO_FILL
        }
        else -> {
            if (contains("no ads available can show") ||
                contains("no ads available") ||
                contains("no server ads available") ||
                contains("no ads source") ||
                contains("load no ad")
            ) {
                AdError.NO_FILL
            } else if (contains("Network error") ||
                equals("network exception", ignoreCase = true)
            ) {
                AdError.NO_CONNECTION
            } else {
                // Unrecognized messages keep their text with code 0.
                AdError(0, this)
            }
        }
    }
}

internal fun MediationRequest.applyWatermark(handler: BaseExtraInterfaceForHandler) {
    try {
        // When the extra is present, its string form is sent as a JSON object with a single
        // "watermark" key.
        val value = getExtra("google_watermark")
        if (value != null) {
            val json = JSONObject().put("watermark", value.toString())
            handler.setExtraInfo(json)
        }
    } catch (e: Throwable) {
        // Any failure is logged at WARN level and swallowed, so loading continues without the
        // watermark.
        MediationLog.log(this, "Failed to apply watermark ${Log.getStackTraceString(e)}", Log.WARN)
    }
}
