/*
 * Adapts an SDK `Campaign` into a mediation native ad. The constructor copies the text, rating,
 * asset URLs and drawables, then derives the video flag and aspect ratio from the campaign's size
 * strings. The image-load callbacks finish the pending native request once. Asset registration
 * passes the clickable views to the bid handler when present, otherwise to the plain handler. The
 * media view is created lazily and cached. A scheduled reattach of that view runs after a delay
 * unless video start or unregistration cancels it. `destroy` releases both handlers and drops the
 * campaign, which makes the ad invalid.
 */
package com.velvovik.adapters.mintegral

import ads.AdError
import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import com.velvovik.mediation.MediationNativeAd
import com.velvovik.mediation.api.AdEventListener
import com.velvovik.mediation.core.NativeAdRequest
import com.velvovik.sdk.base.Cancellable
import com.velvovik.sdk.base.TimeoutScheduler
import com.velvovik.sdk.nativead.NativeAssets
import com.mbridge.msdk.foundation.entity.CampaignEx
import com.mbridge.msdk.nativex.view.MBMediaView
import com.mbridge.msdk.out.Campaign
import com.mbridge.msdk.out.MBBidNativeHandler
import com.mbridge.msdk.out.MBNativeHandler
import com.mbridge.msdk.out.OnImageLoadListener
import com.mbridge.msdk.out.OnMBMediaViewListener
import com.mbridge.msdk.widget.MBAdChoice

internal class MintegralNativeAd(
    ad: Campaign,
    request: NativeAdRequest,
    nativeHandler: MBNativeHandler?,
    bidNativeHandler: MBBidNativeHandler?
) : MediationNativeAd(), OnMBMediaViewListener, OnImageLoadListener {

    private var nativeHandler: MBNativeHandler? = nativeHandler
    private var bidNativeHandler: MBBidNativeHandler? = bidNativeHandler
    private var request: NativeAdRequest? = request
    private var mediaView: MBMediaView? = null
    private var campaign: Campaign? = ad

    /**
     * Read once at construction and later used to set the media view's sound state.
     */
    private val muted = request.isMuted

    /**
     * Delay in milliseconds before the media view is re-attached, read from the request extra
     * `native_restore_ms` with a default of 500.
     */
    private var restoreTimeoutMs = request.getInt("native_restore_ms", 500)

    /**
     * Handle of the scheduled reattach; it is non-null only while that task is still pending.
     */
    private var pendingTimeout: Cancellable? = null

    init {
        setTitle(ad.appName)
        setDescription(ad.appDesc)
        setCallToAction(ad.adCall)
        setRating(ad.rating)
        setReviewCount(ad.numberRating)
        // The privacy icon is always null here; the AdChoices view comes from `createAdChoiceView`
        // instead.
        setPrivacyIcon(null)

        if (ad.iconUrl.hasValue()) {
            setIconUri(Uri.parse(ad.iconUrl))
        }
        if (ad.imageUrl.hasValue()) {
            setImageUri(Uri.parse(ad.imageUrl))
        }

        setIconDrawable(ad.iconDrawable)
        setImageDrawable(ad.bigDrawable)
        // Video starts enabled only for a `CampaignEx` whose video URL has a value; otherwise the
        // ad is image-only.
        setVideoEnabled(ad is CampaignEx && ad.videoUrlEncode.hasValue())
        // Default ratio of 16:9, about 1.78, which is kept when neither size string below can be
        // parsed.
        setVideoAspectRatio(16f / 9f)
        setVideoDuration(0)

        if (ad is CampaignEx) {
            // The video resolution takes priority. For example, "1280x720" sets a ratio of about
            // 1.78 and forces video on. If it fails to parse, a parsable image size sets the ratio
            // and forces video off.
            if (ad.videoResolution.applyVideoAspectRatio()) {
                setVideoEnabled(true)
            } else if (ad.imageSize.applyVideoAspectRatio()) {
                setVideoEnabled(false)
            }
        }
    }

    /**
     * Treats null, blank and the literal text "null" alike as missing values.
     */
    private fun String?.hasValue(): Boolean {
        return this != null && trim().isNotEmpty() && this != "null"
    }

    /**
     * Parses a "WIDTHxHEIGHT" size and applies it as the video aspect ratio.
     */
    private fun String?.applyVideoAspectRatio(): Boolean {
        // For example, "640x360" gives 640/360, about 1.78, and returns true. "640" splits into
        // one part and returns false. "axb" throws on `toFloat`, is caught, and returns false.
        try {
            val size = this?.split('x') ?: return false
            if (size.size != 2) return false
            setVideoAspectRatio(size[0].toFloat() / size[1].toFloat())
            return true
        } catch (_: Throwable) {
        }
        return false
    }

    /**
     * Receives the ad explicitly from the timer lambda and first clears the pending handle. It
     * does nothing if there is no media view or its parent is not a `ViewGroup`; otherwise it
     * removes the view and adds it back to the same parent.
     */
    private fun reattachMediaView(nativeAd: MintegralNativeAd) {
        nativeAd.pendingTimeout = null
        val view = nativeAd.mediaView ?: return
        val parent = view.parent as? ViewGroup ?: return
        parent.removeView(view)
        parent.addView(view)
    }

    override fun isInvalid(): Boolean {
        // After `destroy` nulls the campaign, the ad reports itself invalid.
        return super.isInvalid() || campaign == null
    }

    override fun unregisterAssets(view: ViewGroup, container: ViewGroup, assets: NativeAssets) {
        super.unregisterAssets(view, container, assets)
        // A reattach still pending from `registerAssets` is cancelled so it cannot touch a view
        // that is being unregistered.
        pendingTimeout?.cancel()
        pendingTimeout = null
        // Both handlers are asked to unregister; whichever one is null is skipped.
        campaign?.let {
            bidNativeHandler?.unregisterView(
                null,
                assets.getClickableViews(),
                it
            )
            nativeHandler?.unregisterView(
                null,
                assets.getClickableViews(),
                it
            )
        }
    }

    override fun registerAssets(
        view: ViewGroup,
        container: ViewGroup,
        assets: NativeAssets,
        listener: AdEventListener
    ) {
        // Registering a destroyed ad throws instead of passing a null campaign to the SDK.
        val campaign = this.campaign ?: throw UnsupportedOperationException()

        // The reattach is scheduled only if `createMediaView` has already run and the ad has video
        // content. `onVideoStart` or `unregisterAssets` cancels it.
        if (mediaView != null && hasVideoContent()) {
            val nativeAd = this
            pendingTimeout = TimeoutScheduler.schedule(restoreTimeoutMs) {
                reattachMediaView(nativeAd)
            }
        }

        val clickableViews = assets.getClickableViews()
        // The bid handler takes precedence; the plain handler is used only when no bid handler was
        // supplied.
        if (bidNativeHandler != null) {
            bidNativeHandler?.registerView(view, clickableViews, campaign)
        } else {
            nativeHandler?.registerView(view, clickableViews, campaign)
        }
    }

    /**
     * The listeners are removed before each handler is released. Nulling the campaign last makes
     * `isInvalid` true and `registerAssets` throw.
     */
    override fun destroy() {
        super.destroy()
        mediaView?.destory()
        mediaView = null
        bidNativeHandler?.let {
            it.setAdListener(null)
            it.bidRelease()
            bidNativeHandler = null
        }
        nativeHandler?.let {
            it.setAdListener(null)
            it.release()
            nativeHandler = null
        }
        campaign = null
    }

    override fun onVideoStart() {
        // Once playback begins, the delayed reattach is no longer run.
        pendingTimeout?.cancel()
        pendingTimeout = null
    }

    override fun onEnterFullscreen() {
        // Not Used
    }

    override fun onExitFullscreen() {
        // Not Used
    }

    override fun onFinishRedirection(campaign: Campaign?, url: String?) {
        // Not Used
    }

    override fun onRedirectionFailed(campaign: Campaign?, url: String?) {
        // Not Used
    }

    override fun onStartRedirection(campaign: Campaign?, url: String?) {
        // Not Used
    }

    override fun onVideoAdClicked(campaign: Campaign?) {
        eventListener()?.onAdClicked(this)
    }

    override fun loadError(message: String?) {
        // A failed image load is routed as status 100, which matches no branch below, so the
        // request still completes as loaded without that image.
        loadSuccess(null, 100)
    }

    override fun loadSuccess(drawable: Drawable?, status: Int) {
        // A null request means the outcome was already delivered, so late image callbacks are
        // ignored.
        val request = this.request ?: return
        val campaign = this.campaign

        if (campaign == null) {
            request.onLoadFailed(AdError(0, "Loaded ad is lost"))
            return
        }

        when (status) {
            // For status 2, the icon drawable is read again. If an icon URL exists but no drawable
            // has arrived yet, an async load is started with this object as the callback and the
            // method returns without completing the request; the next callback finishes it.
            2 -> {
                setIconDrawable(campaign.iconDrawable)
                if (iconUri != null && iconDrawable == null) {
                    campaign.loadImageUrlAsyncWithBlock(this)
                    return
                }
            }
            3 -> {
                setImageDrawable(campaign.bigDrawable)
            }
        }

        // The request completes here exactly once, because it is cleared right after.
        request.onLoaded(this)
        this.request = null
    }

    override fun createAdChoiceView(context: Context): View? {
        // Returns null once the ad is destroyed.
        return campaign?.let {
            MBAdChoice(context).apply {
                setCampaign(it)
            }
        }
    }

    override fun createMediaView(context: Context): View? {
        // The first created view is cached and reused by later calls. Sound is on only when the
        // request was not muted, and video refresh is turned off.
        return mediaView ?: campaign?.let {
            MBMediaView(context).apply {
                setVideoSoundOnOff(!muted)
                setOnMediaViewListener(this@MintegralNativeAd)
                setAllowVideoRefresh(false)

                setNativeAd(it)
            }
        }.also {
            mediaView = it
        }
    }
}
