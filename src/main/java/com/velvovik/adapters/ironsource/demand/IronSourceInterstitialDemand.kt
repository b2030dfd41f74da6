/*
 * Loads one bidding interstitial through the IronSource ad loader, starting in the constructor,
 * and shows it on request. The load result goes to the request once, and the request is then
 * dropped. The loaded ad is kept for show, which registers this object as the ad's listener so
 * that dismissed, failed-to-show, shown and clicked events reach the inherited listener.
 */
package com.velvovik.adapters.ironsource.demand

import com.velvovik.adapters.ironsource.toAdError
import com.velvovik.mediation.api.MediationListener
import com.velvovik.mediation.core.AdDemand
import com.velvovik.mediation.core.AdRequest
import com.velvovik.mediation.core.DemandBase
import com.velvovik.mediation.core.ShowableDemand
import com.ironsource.mediationsdk.logger.IronSourceError
import com.unity3d.ironsourceads.interstitial.InterstitialAd
import com.unity3d.ironsourceads.interstitial.InterstitialAdListener
import com.unity3d.ironsourceads.interstitial.InterstitialAdLoader
import com.unity3d.ironsourceads.interstitial.InterstitialAdLoaderListener
import com.unity3d.ironsourceads.interstitial.InterstitialAdRequest
import errors.AdError

internal class IronSourceInterstitialDemand(request: AdRequest, bidResponse: String) : DemandBase(),
    ShowableDemand, AdDemand, InterstitialAdLoaderListener, InterstitialAdListener {

    private var interstitialAd: InterstitialAd? = null
    /**
     * Held only until the first load result, so the request hears either onAdLoaded or
     * onAdLoadFailed, not both.
     */
    private var request: AdRequest? = request

    init {
        InterstitialAdLoader.loadAd(
            InterstitialAdRequest.Builder(request.unitId, bidResponse).build(),
            this
        )
    }

    override fun show(listener: MediationListener) {
        // This is false while no ad has loaded or after destroy, and that path leads to NOT_READY.
        if (interstitialAd?.isReadyToShow == true) {
            // With no activity, show returns without notifying the listener.
            val activity = listener.getActivity(this) ?: return
            interstitialAd?.apply {
                setListener(this@IronSourceInterstitialDemand)
                show(activity)
            }
            // Reported right after the show call, without waiting for onInterstitialAdShown.
            listener.onAdShowSucceeded(this)
        } else {
            listener.onAdFailedToShow(this, AdError.NOT_READY)
        }
    }

    override fun destroy() {
        super.destroy()
        interstitialAd?.let {
            // Cleared first, so the nested destroy call finds null and does not enter this block
            // again.
            interstitialAd = null
            it.setListener(null)
            // Calls this demand's destroy() again, not the ad's
            destroy()
        }
    }

    override fun onInterstitialAdDismissed(interstitialAd: InterstitialAd) {
        listener?.onAdDismissed(this)
    }

    override fun onInterstitialAdFailedToShow(interstitialAd: InterstitialAd, error: IronSourceError) {
        listener?.onAdFailedToShow(this, error.toAdError())
    }

    override fun onInterstitialAdShown(interstitialAd: InterstitialAd) {
        listener?.onAdShown(this)
    }

    override fun onInterstitialAdClicked(interstitialAd: InterstitialAd) {
        listener?.onAdClicked(this)
    }

    override fun onInterstitialAdLoaded(interstitialAd: InterstitialAd) {
        this.interstitialAd = interstitialAd
        // The SDK ad id is recorded before the request is notified, so it is already set when
        // onAdLoaded runs.
        setAdId(interstitialAd.adInfo.adId)
        request?.onAdLoaded(this)
        request = null
    }

    override fun onInterstitialAdLoadFailed(error: IronSourceError) {
        request?.onAdLoadFailed(error.toAdError())
        request = null
    }
}
