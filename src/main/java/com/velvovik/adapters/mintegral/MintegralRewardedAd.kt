/*
 * Wraps an SDK rewarded video as a mediation ad that can be shown. The constructor chooses the
 * bidding or the plain handler by whether the request has a bid response. It registers itself as
 * that handler's listener, applies mute and the watermark, and starts loading. Video load
 * callbacks resolve the pending request once; show, click and close callbacks go to the event
 * listener. On close, a reward is granted only for a completed view. `show` tries the ready bid
 * handler first, then the plain handler, and otherwise reports not ready.
 */
package com.velvovik.adapters.mintegral

import ads.AdError
import com.velvovik.mediation.api.AdEventListener
import com.velvovik.mediation.core.AdLoadRequest
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdHolder
import com.velvovik.mediation.core.ShowableAd
import com.mbridge.msdk.out.MBBidRewardVideoHandler
import com.mbridge.msdk.out.MBRewardVideoHandler
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import com.mbridge.msdk.out.RewardVideoListener
import settings.AdSettings

internal class MintegralRewardedAd(
    request: AdLoadRequest
) : MediationAdBase(),
    ShowableAd,
    MediationAdHolder,
    RewardVideoListener {

    /**
     * Cleared after the first load success or failure, so the load result reaches the request at
     * most once.
     */
    private var loadRequest: AdLoadRequest? = request
    private var bidHandler: MBBidRewardVideoHandler? = null
    private var nonBidHandler: MBRewardVideoHandler? = null

    init {
        // Exactly one handler is created; the bid response alone selects `loadFromBid` over a
        // plain `load`.
        if (request.bidResponse != null) {
            val adHandler = MBBidRewardVideoHandler(
                request.context,
                request.getPlacementId(),
                request.unitId()
            )
            adHandler.setRewardVideoListener(this)
            if (AdSettings.isMuted) {
                adHandler.playVideoMute(1)
            }
            request.applyWatermark(adHandler)
            adHandler.loadFromBid(request.bidResponse)
            this.bidHandler = adHandler
        } else {
            val adHandler = MBRewardVideoHandler(
                request.context,
                request.getPlacementId(),
                request.unitId()
            )
            adHandler.setRewardVideoListener(this)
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
            val activity = listener.getContextService().activity()
            val bidHandler = this.bidHandler
            // Readiness is checked per handler, and only a ready handler is shown; a null activity
            // selects the show overload that takes no activity.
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
            // Neither handler is ready or present, so the failure is reported to the caller's
            // listener immediately.
            listener.onShowFailed(this, AdError.NOT_READY)
        } catch (e: Throwable) {
            // Exceptions are mapped through the exception message, so a null message is reported
            // as no fill.
            listener.onShowFailed(this, e.message.toAdError())
        }
    }

    override fun destroy() {
        super.destroy()
        // Fields are nulled before the listener is detached, which makes a second `destroy` a
        // no-op for the handlers.
        nonBidHandler?.let {
            nonBidHandler = null
            it.setRewardVideoListener(null)
        }
        bidHandler?.let {
            bidHandler = null
            it.setRewardVideoListener(null)
        }
    }

    override fun onAdShow(ids: MBridgeIds) {
        eventListener()?.onAdShown(this)
    }

    override fun onAdClose(ids: MBridgeIds, info: RewardInfo) {
        // Without an event listener, neither the reward nor the close is reported.
        val listener = eventListener() ?: return
        // The reward is sent only for a complete view and always before the close. A view skipped
        // early yields only `onAdClosed`.
        if (info.isCompleteView) {
            listener.onRewarded(this)
        }
        listener.onAdClosed(this)
    }

    override fun onVideoLoadSuccess(ids: MBridgeIds) {
        // Reads the creative id from whichever handler was created in `init`.
        val creativeId = bidHandler?.creativeIdWithUnitId
            ?: nonBidHandler?.creativeIdWithUnitId
        setCreativeId(creativeId)
        loadRequest?.onLoaded(this)
        loadRequest = null
    }

    override fun onVideoLoadFail(ids: MBridgeIds, message: String?) {
        loadRequest?.onLoadFailed(message.toAdError())
        loadRequest = null
    }

    /**
     * Show failures go to the current event listener, not the load request, which may already be
     * cleared.
     */
    override fun onShowFail(ids: MBridgeIds, message: String?) {
        eventListener()?.onShowFailed(this, message.toAdError())
    }

    override fun onVideoAdClicked(ids: MBridgeIds) {
        eventListener()?.onAdClicked(this)
    }

    override fun onLoadSuccess(ids: MBridgeIds) {
        // Not Used
    }

    override fun onEndcardShow(ids: MBridgeIds) {
        // Not Used
    }

    override fun onVideoComplete(ids: MBridgeIds) {
        // Not Used
    }
}
