/*
 * Loads one bidding rewarded ad through the IronSource ad loader, starting in the constructor, and
 * shows it on request. The load result goes to the request once, and the request is then dropped.
 * show registers this object as the ad's listener so that dismissed, failed-to-show, shown, reward
 * and clicked events reach the inherited listener.
 */
package com.velvovik.adapters.ironsource.demand

import com.velvovik.adapters.ironsource.toAdError
import com.velvovik.mediation.api.MediationListener
import com.velvovik.mediation.core.AdDemand
import com.velvovik.mediation.core.AdRequest
import com.velvovik.mediation.core.DemandBase
import com.velvovik.mediation.core.ShowableDemand
import com.ironsource.mediationsdk.logger.IronSourceError
import com.unity3d.ironsourceads.rewarded.RewardedAd
import com.unity3d.ironsourceads.rewarded.RewardedAdListener
import com.unity3d.ironsourceads.rewarded.RewardedAdLoader
import com.unity3d.ironsourceads.rewarded.RewardedAdLoaderListener
import com.unity3d.ironsourceads.rewarded.RewardedAdRequest
import errors.AdError

internal class IronSourceRewardedDemand(request: AdRequest, bidResponse: String) : DemandBase(),
    ShowableDemand, AdDemand, RewardedAdLoaderListener, RewardedAdListener {

    private var rewardedAd: RewardedAd? = null
    /**
     * Held only until the first load result, so the request hears either onAdLoaded or
     * onAdLoadFailed, not both.
     */
    private var request: AdRequest? = request

    init {
        RewardedAdLoader.loadAd(
            RewardedAdRequest.Builder(request.unitId, bidResponse).build(),
            this
        )
    }

    override fun show(listener: MediationListener) {
        if (rewardedAd?.isReadyToShow == true) {
            // Without an activity the method returns with no callback, and the ad stays loaded.
            val activity = listener.getActivity(this) ?: return
            rewardedAd?.apply {
                setListener(this@IronSourceRewardedDemand)
                show(activity)
            }
            // Sent right after show is called, before onRewardedAdShown arrives.
            listener.onAdShowSucceeded(this)
        } else {
            listener.onAdFailedToShow(this, AdError.NOT_READY)
        }
    }

    override fun canLoad(): Boolean {
        // True when the base allows loading or when no ready ad is held; for example, with a ready
        // ad the result is whatever super.canLoad() returns.
        return super.canLoad()  || rewardedAd?.isReadyToShow != true
    }

    override fun destroy() {
        super.destroy()
        rewardedAd?.let {
            // Cleared before the nested destroy call, so that call skips this block.
            rewardedAd = null
            it.setListener(null)
            // Calls this demand's destroy() again, not the ad's
            destroy()
        }
    }

    override fun onRewardedAdDismissed(rewardedAd: RewardedAd) {
        listener?.onAdDismissed(this)
    }

    override fun onRewardedAdFailedToShow(rewardedAd: RewardedAd, error: IronSourceError) {
        listener?.onAdFailedToShow(this, error.toAdError())
    }

    override fun onRewardedAdShown(rewardedAd: RewardedAd) {
        listener?.onAdShown(this)
    }

    override fun onUserEarnedReward(rewardedAd: RewardedAd) {
        // Forwarded as its own event, separate from dismissal.
        listener?.onUserEarnedReward(this)
    }

    override fun onRewardedAdClicked(rewardedAd: RewardedAd) {
        listener?.onAdClicked(this)
    }

    override fun onRewardedAdLoaded(rewardedAd: RewardedAd) {
        this.rewardedAd = rewardedAd
        setAdId(rewardedAd.adInfo.adId)
        request?.onAdLoaded(this)
        request = null
    }

    override fun onRewardedAdLoadFailed(error: IronSourceError) {
        request?.onAdLoadFailed(error.toAdError())
        request = null
    }
}
