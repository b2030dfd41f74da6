/*
 * Loads one bidding banner through the IronSource ad loader, starting in the constructor, and
 * hands the loaded view to the mediation layer. The result arrives in onBannerAdLoaded or
 * onBannerAdLoadFailed, and each reports to the request and then drops it. After a load, this
 * object listens to the view and forwards shown and clicked events to the inherited listener.
 */
package com.velvovik.adapters.ironsource.demand

import android.view.View
import com.velvovik.adapters.ironsource.toAdError
import com.velvovik.mediation.api.MediationListener
import com.velvovik.mediation.core.AdDemand
import com.velvovik.mediation.core.BannerDemand
import com.velvovik.mediation.core.BannerRequest
import com.velvovik.mediation.core.DemandBase
import com.ironsource.mediationsdk.logger.IronSourceError
import com.unity3d.ironsourceads.AdSize
import com.unity3d.ironsourceads.banner.BannerAdLoader
import com.unity3d.ironsourceads.banner.BannerAdLoaderListener
import com.unity3d.ironsourceads.banner.BannerAdRequest
import com.unity3d.ironsourceads.banner.BannerAdView
import com.unity3d.ironsourceads.banner.BannerAdViewListener

internal class IronSourceBannerDemand(request: BannerRequest, bidResponse: String) : DemandBase(),
    BannerDemand, AdDemand, BannerAdLoaderListener, BannerAdViewListener {

    private var bannerAdView: BannerAdView? = null
    /**
     * Held only until the first load result, then set to null so a second callback reaches no
     * request.
     */
    private var request: BannerRequest? = request

    init {
        // Maps the size code: 1 gives large, 2 gives medium rectangle, and 0 or any other value
        // gives the standard banner.
        val format = when (request.bannerSize) {
            1 -> AdSize.large()
            2 -> AdSize.mediumRectangle()
            else -> AdSize.banner()
        }
        BannerAdLoader.loadAd(
            BannerAdRequest.Builder(request.context, request.unitId, bidResponse, format).build(),
            this
        )
    }

    /**
     * Valid only after onBannerAdLoaded; before that, or after destroy, the !! throws a
     * NullPointerException.
     */
    override fun getView(request: BannerRequest, listener: MediationListener): View = bannerAdView!!

    override fun destroy() {
        super.destroy()
        bannerAdView?.let {
            // The field is cleared before the view is released, so a repeated destroy skips this
            // block.
            bannerAdView = null
            it.setListener(null)
            it.destroy()
        }
    }

    override fun onBannerAdLoaded(bannerAdView: BannerAdView) {
        this.bannerAdView = bannerAdView
        bannerAdView.setListener(this)
        setAdId(bannerAdView.adInfo.adId)
        request?.onAdLoaded(this)
        request = null
    }

    override fun onBannerAdShown(bannerAd: BannerAdView) {
        listener?.onAdShown(this)
    }

    override fun onBannerAdLoadFailed(error: IronSourceError) {
        request?.onAdLoadFailed(error.toAdError())
        request = null
    }

    override fun onBannerAdClicked(bannerAd: BannerAdView) {
        listener?.onAdClicked(this)
    }
}
