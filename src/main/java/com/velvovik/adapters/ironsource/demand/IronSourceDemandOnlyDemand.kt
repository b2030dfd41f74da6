/*
 * Shows IronSource demand-only interstitial or rewarded ads, with the kind chosen once from the
 * request format. load must run before show, because load stores the unit id that show checks and
 * uses. Both methods register the shared DemandOnlyListener.listener with the SDK before calling
 * it, and destroy removes this demand from that shared listener.
 */
package com.velvovik.adapters.ironsource.demand

import android.app.Activity
import com.velvovik.mediation.api.MediationListener
import com.velvovik.mediation.core.AdRequest
import com.velvovik.mediation.core.DemandOnlyBase
import com.velvovik.mediation.core.ShowableDemand
import com.velvovik.sdk.AdType
import com.ironsource.environment.ContextProvider
import com.ironsource.mediationsdk.IronSource
import errors.AdError

internal class IronSourceDemandOnlyDemand(
    request: AdRequest
) : DemandOnlyBase(), ShowableDemand {

    /**
     * Fixed at construction: REWARDED takes the rewarded-video calls, and every other format takes
     * the interstitial calls.
     */
    private val rewardedFormat = request.format == AdType.REWARDED

    var request: AdRequest? = request

    override fun show(listener: MediationListener) {
        // When the listener's context has an activity, it is handed to the SDK's ContextProvider
        // before the show call.
        listener.contextService.activity?.let {
            ContextProvider.getInstance().updateActivity(it)
        }
        val canShow = if (rewardedFormat) {
            if (IronSource.isISDemandOnlyRewardedVideoAvailable(unitId)) {
                IronSource.setISDemandOnlyRewardedVideoListener(DemandOnlyListener.listener)
                IronSource.showISDemandOnlyRewardedVideo(unitId)
                true
            } else false
        } else {
            if (IronSource.isISDemandOnlyInterstitialReady(unitId)) {
                IronSource.setISDemandOnlyInterstitialListener(DemandOnlyListener.listener)
                IronSource.showISDemandOnlyInterstitial(unitId)
                true
            } else false
        }
        // Reached when the SDK reports the unit not ready, so the caller gets NOT_READY instead of
        // a show.
        if(!canShow) {
            listener.onAdFailedToShow(this, AdError.NOT_READY)
        }
    }

    override fun destroy() {
        super.destroy()
        DemandOnlyListener.listener.remove(this)
    }

    fun load(activity: Activity, unitId: String) {
        this.unitId = unitId
        if(rewardedFormat) {
            IronSource.setISDemandOnlyRewardedVideoListener(DemandOnlyListener.listener)
            IronSource.loadISDemandOnlyRewardedVideo(activity, unitId)
        } else {
            IronSource.setISDemandOnlyInterstitialListener(DemandOnlyListener.listener)
            IronSource.loadISDemandOnlyInterstitial(activity, unitId)
        }
    }
}
