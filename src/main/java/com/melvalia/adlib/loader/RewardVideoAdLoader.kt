/*
 * Keeps at most one loaded reward video for its placement. load asks the SDK for an ad and stores
 * it; show hands it to the SDK and drops it, so every show needs a successful load before it. The
 * loading flag rejects overlapping loads, and loaded tells callers whether show has anything to
 * play.
 */
package com.melvalia.adlib.loader

import android.app.Activity
import android.content.Context
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.melvalia.adlib.AdLog
import com.melvalia.adlib.AdPlacementConfig

/**
 * Loads one reward video for its placement and shows it once; a show uses the loaded ad up.
 */
class RewardVideoAdLoader {
    private var placement: AdPlacementConfig? = null
    private var rewardVideoAd: TTRewardVideoAd? = null
    /**
     * Set from the request in load until the SDK's error or load callback arrives; the cached
     * callback leaves it alone.
     */
    private var loading = false

    val loaded: Boolean
        get() = rewardVideoAd != null

    fun init(context: Context, placement: AdPlacementConfig) {
        this.placement = placement
    }

    fun isLoading(): Boolean = loading

    fun load(activity: Activity, listener: RewardVideoAdLoadListener) {
        // While a load is pending no second request is made, and the caller hears
        // onRewardRepeatedLoad instead.
        if (loading) {
            listener.onRewardRepeatedLoad()
            return
        }
        loading = true
        val adSlot = AdSlot.Builder().setCodeId(placement?.codeId.orEmpty()).build()
        TTAdSdk.getAdManager().createAdNative(activity).loadRewardVideoAd(
            adSlot,
            object : TTAdNative.RewardVideoAdListener {
                override fun onError(code: Int, message: String?) {
                    loading = false
                    AdLog.w(TAG, "load failed, code=$code, message=$message")
                    listener.onRewardVideoLoadFail(code, message)
                }

                override fun onRewardVideoAdLoad(ad: TTRewardVideoAd) {
                    loading = false
                    rewardVideoAd = ad
                    listener.onRewardVideoAdLoad()
                }

                // Only reports to the listener, because onRewardVideoAdLoad has already stored the
                // ad.
                override fun onRewardVideoCached(ad: TTRewardVideoAd) {
                    listener.onRewardVideoCached()
                }
            }
        )
    }

    fun show(activity: Activity, listener: RewardVideoAdListener) {
        val ad = rewardVideoAd ?: return
        // Cleared before showing, so loaded turns false and a repeated show returns early until
        // the next load succeeds.
        rewardVideoAd = null
        ad.setRewardAdInteractionListener(object : TTRewardVideoAd.RewardAdInteractionListener {
            override fun onAdShow() = listener.onAdShow()
            override fun onSkippedVideo() = listener.onAdSkip()
            override fun onRewardVerify() = listener.onRewardVerify()
            override fun onAdClose() = listener.onAdClose()
        })
        ad.showRewardVideoAd(activity)
    }

    companion object {
        private const val TAG = "RewardVideoAdLoader"
    }
}
