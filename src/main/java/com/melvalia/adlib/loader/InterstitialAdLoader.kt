/*
 * Shows an interstitial through the SDK's full-screen video API without keeping any ad. init only
 * stores the placement, and each showWithLoad call starts a fresh load and shows the ad as soon as
 * it arrives. Show and close events go to the caller's InterstitialAdListener. A load error, or an
 * exception from the show call, runs onFail instead.
 */
package com.melvalia.adlib.loader

import android.app.Activity
import android.content.Context
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd
import com.melvalia.adlib.AdLog
import com.melvalia.adlib.AdPlacementConfig

/**
 * Loads an interstitial for its placement and shows it at once; a failed load or show calls onFail.
 */
class InterstitialAdLoader {
    private var placement: AdPlacementConfig? = null

    fun init(context: Context, placement: AdPlacementConfig) {
        this.placement = placement
    }

    fun showWithLoad(activity: Activity, adSlot: AdSlot?, listener: InterstitialAdListener, onFail: () -> Unit) {
        // A slot from the caller wins. Otherwise the slot uses the placement's codeId, or an empty
        // id if init was never called.
        val slot = adSlot ?: AdSlot.Builder().setCodeId(placement?.codeId.orEmpty()).build()
        TTAdSdk.getAdManager().createAdNative(activity).loadFullScreenVideoAd(
            slot,
            object : TTAdNative.FullScreenVideoAdListener {
                override fun onError(code: Int, message: String?) {
                    AdLog.w(TAG, "load failed, code=$code, message=$message")
                    onFail()
                }

                override fun onFullScreenVideoAdLoad(ad: TTFullScreenVideoAd) {
                    ad.setFullScreenVideoAdInteractionListener(
                        object : TTFullScreenVideoAd.FullScreenVideoAdInteractionListener {
                            override fun onAdShow() = listener.onAdShow()
                            override fun onAdClose() = listener.onAdClose()
                        }
                    )
                    // An exception from the show call is caught and logged, then takes the same
                    // onFail path as a load error.
                    runCatching { ad.showFullScreenVideoAd(activity) }.onFailure { e ->
                        AdLog.w(TAG, "show failed: ${e.message}")
                        onFail()
                    }
                }
            }
        )
    }

    companion object {
        private const val TAG = "InterstitialAdLoader"
    }
}
