/*
 * Callbacks the loaders invoke: load events for reward videos, and show events for reward videos
 * and interstitials.
 */
package com.melvalia.adlib.loader

interface RewardVideoAdLoadListener {
    fun onRewardVideoAdLoad()
    fun onRewardVideoLoadFail(code: Int, message: String?)
    fun onRewardVideoCached()
    fun onRewardRepeatedLoad()
}

interface RewardVideoAdListener {
    fun onAdShow()
    fun onAdSkip()
    fun onRewardVerify()
    fun onAdClose()
}

interface InterstitialAdListener {
    fun onAdShow()
    fun onAdClose()
}
