/*
 * Decides whether to show two kinds of ads and shows them: an interstitial tied to ledger actions
 * and a support reward video. Both entry points read AdManager's setting, init flag and loaders,
 * and report every outcome through caller-supplied lambdas, so the caller can continue the same
 * way whether or not an ad ran. The interstitial path writes
 * AdManager.ledgerInterstitialLastShownAt to space out showings. The reward path loads on demand
 * and then calls itself again to show.
 */
package com.melvalia.adlib

import android.app.Activity
import com.melvalia.adlib.loader.InterstitialAdListener
import com.melvalia.adlib.loader.InterstitialAdLoader
import com.melvalia.adlib.loader.RewardVideoAdListener
import com.melvalia.adlib.loader.RewardVideoAdLoadListener
import com.melvalia.adlib.loader.RewardVideoAdLoader

object AdActions {

    private const val TAG = "AdActions"

    /**
     * onAdClosed is called directly on each skip path. On the show path it goes to showWithLoad
     * twice: through the listener's onAdClose and as a separate final argument.
     */
    fun tryShowLedgerInterstitial(activity: Activity, onAdClosed: () -> Unit) {
        val setting = AdManager.setting
        val ledgerInterstitialLoader: InterstitialAdLoader? = AdManager.ledgerInterstitialAdLoader
        val nowMs = System.currentTimeMillis()
        // A missing setting gives an interval of 0, so any positive elapsed time passes the check.
        // For example, with an interval of 60000, last shown at 1000 and now at 50000, the elapsed
        // 49000 is not above 60000, so the ad is skipped.
        val intervalMs = setting?.ledgerInterstitialAd?.showInterval ?: 0L
        // The ad-free check runs before every other condition, including the init flag, so an
        // active ad-free period always skips the ad.
        if (AdManager.isTemporaryAdFreeActive(nowMs)) {
            AdLog.d(TAG, "skip ledger interstitial, temporary ad free active")
            onAdClosed()
            return
        }
        if (AdManager.initSuccess &&
            setting != null &&
            setting.ledgerInterstitialAd?.show == true &&
            ledgerInterstitialLoader != null &&
            nowMs - AdManager.ledgerInterstitialLastShownAt > intervalMs
        ) {
            // The time is stored before showWithLoad is called. The interval is therefore measured
            // from the attempt, not from a completed display.
            AdManager.ledgerInterstitialLastShownAt = nowMs
            AdLog.i(TAG, "tryShowLedgerInterstitial, activity=${activity.javaClass.simpleName}")
            ledgerInterstitialLoader.showWithLoad(
                activity,
                null,
                object : InterstitialAdListener {
                    override fun onAdShow() {
                        AdLog.i(TAG, "ledger interstitial shown")
                    }

                    override fun onAdClose() {
                        AdLog.i(TAG, "ledger interstitial closed")
                        onAdClosed()
                    }
                },
                onAdClosed
            )
        } else {
            AdLog.d(
                TAG,
                "skip ledger interstitial, initSuccess=${AdManager.initSuccess}, " +
                    "enabled=${setting?.ledgerInterstitialAd?.show}, hasLoader=${ledgerInterstitialLoader != null}, " +
                    "lastShownAt=${AdManager.ledgerInterstitialLastShownAt}, interval=$intervalMs"
            )
            onAdClosed()
        }
    }

    /**
     * Each callback defaults to a no-op. A caller that passes none still gets a complete flow.
     */
    fun showSupportRewardVideoAd(
        activity: Activity,
        onAdShown: () -> Unit = {},
        onAdSkipped: () -> Unit = {},
        onRewardVerified: () -> Unit = {},
        onAdClosed: () -> Unit = {},
        onLoadFailed: () -> Unit = {}
    ) {
        val setting = AdManager.setting
        val supportRewardVideoAdLoader: RewardVideoAdLoader? = AdManager.supportRewardVideoAdLoader
        // When any gate fails, the only signal the caller gets is onLoadFailed.
        if (!AdManager.initSuccess ||
            setting?.supportRewardAd?.show != true ||
            supportRewardVideoAdLoader == null
        ) {
            AdLog.d(
                TAG,
                "skip support reward, initSuccess=${AdManager.initSuccess}, " +
                    "enabled=${setting?.supportRewardAd?.show}, hasLoader=${supportRewardVideoAdLoader != null}"
            )
            onLoadFailed()
            return
        }

        // A load starts only when nothing is loaded and no load is running. On success the
        // function calls itself with the same callbacks, so the gates run again before the show
        // step.
        if (!supportRewardVideoAdLoader.loaded && !supportRewardVideoAdLoader.isLoading()) {
            AdLog.i(TAG, "support reward start load")
            supportRewardVideoAdLoader.load(
                activity,
                object : RewardVideoAdLoadListener {
                    override fun onRewardVideoAdLoad() {
                        AdLog.i(TAG, "support reward load success, start show")
                        showSupportRewardVideoAd(
                            activity = activity,
                            onAdShown = onAdShown,
                            onAdSkipped = onAdSkipped,
                            onRewardVerified = onRewardVerified,
                            onAdClosed = onAdClosed,
                            onLoadFailed = onLoadFailed
                        )
                    }

                    override fun onRewardVideoLoadFail(code: Int, message: String?) {
                        AdLog.w(TAG, "support reward load failed, code=$code, message=$message")
                        onLoadFailed()
                    }

                    override fun onRewardVideoCached() {
                        AdLog.i(TAG, "support reward cached")
                    }

                    override fun onRewardRepeatedLoad() {
                        AdLog.d(TAG, "support reward repeated load")
                    }
                }
            )
            // In the load branch the result arrives only through the load listener. Nothing past
            // this point runs for this call.
            return
        }

        // This point is reached while another load is running. The caller gets onLoadFailed at
        // once instead of waiting for that load.
        if (!supportRewardVideoAdLoader.loaded) {
            AdLog.w(TAG, "support reward not ready, isLoading=${supportRewardVideoAdLoader.isLoading()}")
            onLoadFailed()
            return
        }

        AdLog.i(TAG, "show support reward")
        supportRewardVideoAdLoader.show(
            activity,
            object : RewardVideoAdListener {
                override fun onAdShow() {
                    AdLog.i(TAG, "support reward shown")
                    onAdShown()
                }

                override fun onAdSkip() {
                    AdLog.i(TAG, "support reward skipped")
                    onAdSkipped()
                }

                override fun onRewardVerify() {
                    // The verification is recorded in AdManager before the caller's
                    // onRewardVerified runs.
                    AdManager.markSupportRewardVerified()
                    AdLog.i(TAG, "support reward verified")
                    onRewardVerified()
                }

                override fun onAdClose() {
                    AdLog.i(TAG, "support reward closed")
                    onAdClosed()
                }
            }
        )
    }

}
