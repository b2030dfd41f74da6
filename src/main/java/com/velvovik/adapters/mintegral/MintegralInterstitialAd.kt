/*
 * Wraps an SDK interstitial as a mediation ad that can be shown. The constructor picks the bidding
 * handler when the request carries a bid response and the plain handler otherwise. It registers
 * itself as that handler's listener, applies the mute setting and the watermark, and starts
 * loading. Load callbacks settle the pending load request once and then drop it. Show-time
 * callbacks are forwarded to the event listener. `show` uses whichever handler reports ready, and
 * `destroy` detaches the listener from both handlers.
 */
package com.velvovik.adapters.mintegral

import ads.AdError
import com.velvovik.mediation.api.AdEventListener
import com.velvovik.mediation.core.AdLoadRequest
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdHolder
import com.velvovik.mediation.core.ShowableAd
import com.mbridge.msdk.newinterstitial.out.MBBidNewInterstitialHandler
import com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import settings.AdSettings

internal class MintegralInterstitialAd(
    request: AdLoadRequest
) : MediationAdBase(), ShowableAd, MediationAdHolder, NewInterstitialListener {

    /**
     * Nullable so the load outcome is reported at most once; both load callbacks clear it, so any
     * later load callback does nothing.
     */
    private var loadRequest: AdLoadRequest? = request
    private var bidHandler: MBBidNewInterstitialHandler? = null
    private var nonBidHandler: MBNewInterstitialHandler? = null

    init {
        // Only the presence of a bid response decides the path, and exactly one of `bidHandler`
        // and `nonBidHandler` is assigned here.
        if (request.bidResponse != null) {
            setLoadType(1)
            val adHandler = MBBidNewInterstitialHandler(
                request.context,
                request.getPlacementId(),
                request.unitId()
            )
            // The listener, mute flag and watermark are all configured before the load call, so
            // each path prepares its handler the same way.
            adHandler.setInterstitialVideoListener(this)
            if (AdSettings.isMuted) {
                adHandler.playVideoMute(1)
            }
            request.applyWatermark(adHandler)
            adHandler.loadFromBid(request.bidResponse)
            this.bidHandler = adHandler
        } else {
            setLoadType(2)
            val adHandler = MBNewInterstitialHandler(
                request.context,
                request.getPlacementId(),
                request.unitId()
            )
            adHandler.setInterstitialVideoListener(this)
            if (AdSettings.isMuted) {
                adHandler.playVideoMute(1)
            }
            request.applyWatermark(adHandler)
            adHandler.load()
            this.nonBidHandler = adHandler
        }
    }

    override fun show(listener: AdEventListener) {
        try {
            // A null activity is allowed; each handler then uses its show overload that takes no
            // activity.
            val activity = listener.getContextService().activity()
            val bidHandler = this.bidHandler
            // The bid handler is checked first and its readiness comes from `isBidReady`, while
            // the plain handler below uses `isReady`.
            if (bidHandler != null && bidHandler.isBidReady) {
                if (activity != null) {
                    bidHandler.showFromBid(activity)
                } else {
                    bidHandler.showFromBid()
                }
                return
            }
            val nonBidHandler = this.nonBidHandler
            if (nonBidHandler != null && nonBidHandler.isReady) {
                if (activity != null) {
                    nonBidHandler.show(activity)
                } else {
                    nonBidHandler.show()
                }
                return
            }
            // Reached when neither handler exists or neither is ready, so the failure is reported
            // synchronously to the caller's listener.
            listener.onShowFailed(this, AdError.NOT_READY)
        } catch (e: Throwable) {
            // Any throwable is mapped through `toAdError`; an exception without a message becomes
            // `NO_FILL`.
            listener.onShowFailed(this, e.message.toAdError())
        }
    }

    override fun destroy() {
        super.destroy()
        // Each field is cleared before its listener is removed, so a repeated `destroy` finds
        // nothing left to detach.
        nonBidHandler?.let {
            nonBidHandler = null
            it.setInterstitialVideoListener(null)
        }
        bidHandler?.let {
            bidHandler = null
            it.setInterstitialVideoListener(null)
        }
    }

    override fun onAdShow(ids: MBridgeIds) {
        eventListener()?.onAdShown(this)
    }

    override fun onEndcardShow(ids: MBridgeIds) {
        // Not Used
    }

    /**
     * The reward info is ignored here and every close is forwarded as a plain close.
     */
    override fun onAdClose(ids: MBridgeIds, info: RewardInfo) {
        eventListener()?.onAdClosed(this)
    }

    override fun onShowFail(ids: MBridgeIds, message: String?) {
        eventListener()?.onShowFailed(this, message.toAdError())
    }

    override fun onAdClicked(ids: MBridgeIds) {
        eventListener()?.onAdClicked(this)
    }

    override fun onResourceLoadFail(ids: MBridgeIds, message: String?) {
        loadRequest?.onLoadFailed(message.toAdError())
        loadRequest = null
    }

    override fun onResourceLoadSuccess(ids: MBridgeIds) {
        // Only one handler is non-null after construction, so the creative id comes from whichever
        // one loaded.
        val creativeId = bidHandler?.creativeIdWithUnitId
            ?: nonBidHandler?.creativeIdWithUnitId
        setCreativeId(creativeId)
        loadRequest?.onLoaded(this)
        loadRequest = null
    }

    override fun onLoadCampaignSuccess(ids: MBridgeIds) {
        // Not Used
    }

    override fun onVideoComplete(ids: MBridgeIds) {
        // Not Used
    }

    override fun onAdCloseWithNIReward(ids: MBridgeIds, info: RewardInfo) {
        // Not Used
    }


}
