/*
 * Bundles the global ad switch, five placement configs with fixed type keys that default to not
 * shown, and three mutable Long values that start at 0.
 */
package com.melvalia.adlib

data class AdSettings(
    val globalAd: GlobalAdConfig = GlobalAdConfig(),
    val splashAd: AdPlacementConfig = AdPlacementConfig("splash", "开屏"),
    val resumeSplashAd: AdPlacementConfig = AdPlacementConfig("resume_splash", "恢复开屏"),
    val ledgerInterstitialAd: AdPlacementConfig = AdPlacementConfig("ledger_interstitial", "账单插屏"),
    val supportRewardAd: AdPlacementConfig = AdPlacementConfig("support_reward", "支持激励"),
    val ledgerFeedAd: AdPlacementConfig = AdPlacementConfig("ledger_feed", "账单信息流"),
    var supportRewardExpireAt: Long = 0L,
    var temporaryAdFreeExpireAt: Long = 0L,
    // 记录上一次展示恢复开屏的时间。
    var resumeSplashShownAt: Long = 0L
)
