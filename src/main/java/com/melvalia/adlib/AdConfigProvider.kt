/*
 * Builds the ad settings the rest of the library reads, choosing between stored cloud entries and
 * bundled resource values. load checks AdCloudConfigStore first: an empty list gives the resource
 * defaults unchanged, while any entries are overlaid onto those same defaults, so a placement the
 * cloud omits still gets its resource values. setUp only saves entries, so they take effect on the
 * next load call. Stored timestamps for reward expiry, ad-free expiry and the last resume splash
 * always come from AdPreferences.
 */
package com.melvalia.adlib

import android.content.Context
import org.json.JSONException

object AdConfigProvider {
    fun load(context: Context): AdSettings {
        val cloudInfos = AdCloudConfigStore.load(context)
        return if (cloudInfos.isNotEmpty()) {
            fromCloud(context, cloudInfos)
        } else {
            fromResources(context)
        }
    }

    /**
     * The JSONException comes from AdCloudConfigStore.save; nothing is stored in memory here.
     */
    @Throws(JSONException::class)
    fun setUp(context: Context, adInfos: List<AdCloudInfo>) {
        AdCloudConfigStore.save(context, adInfos)
    }

    private fun fromCloud(context: Context, adInfos: List<AdCloudInfo>): AdSettings {
        val defaults = fromResources(context)
        // If two entries share a key, associateBy keeps the last one in the list.
        val infoByKey = adInfos.associateBy { it.key }
        // Current keys are tried first, then the older key names.
        return defaults.copy(
            globalAd = (infoByKey["KEY_AD_SETTING_GLOBAL"] ?: infoByKey["global"])
                ?.toGlobalConfig(defaults.globalAd)
                ?: defaults.globalAd,
            splashAd = (infoByKey["KEY_AD_SETTING_SPLASH"] ?: infoByKey["splash"])
                ?.toPlacementConfig(defaults.splashAd)
                ?: defaults.splashAd,
            resumeSplashAd = (infoByKey["KEY_AD_SETTING_RESUME_SPLASH"] ?: infoByKey["resume_splash"])
                ?.toPlacementConfig(defaults.resumeSplashAd)
                ?: defaults.resumeSplashAd,
            ledgerInterstitialAd = (infoByKey["KEY_AD_SETTING_BOOKSHELF_INTERSTITIAL"]
                ?: infoByKey["KEY_AD_SETTING_LEDGER_INTERSTITIAL"]
                ?: infoByKey["ledger_interstitial"])
                ?.toPlacementConfig(defaults.ledgerInterstitialAd)
                ?: defaults.ledgerInterstitialAd,
            supportRewardAd = (infoByKey["KEY_AD_SETTING_MEDIA_PLAYER_REWARD"]
                ?: infoByKey["KEY_AD_SETTING_SUPPORT_REWARD"]
                ?: infoByKey["support_reward"])
                ?.toPlacementConfig(defaults.supportRewardAd)
                ?: defaults.supportRewardAd,
            ledgerFeedAd = (infoByKey["KEY_AD_SETTING_MEDIA_PLAYER_FEED"]
                ?: infoByKey["KEY_AD_SETTING_LEDGER_FEED"]
                ?: infoByKey["ledger_feed"])
                ?.toPlacementConfig(defaults.ledgerFeedAd)
                ?: defaults.ledgerFeedAd,
        )
    }

    private fun fromResources(context: Context): AdSettings {
        val appId = context.getString(R.string.ad_sdk_app_id).trim()
        // A blank configured name falls back to the application's label from the package manager.
        val appName = context.getString(R.string.ad_sdk_app_name).ifBlank {
            context.applicationInfo.loadLabel(context.packageManager).toString()
        }
        // A placement is shown only when its boolean flag is true and its code id is non-blank. A
        // flag of true with an empty id therefore yields show = false.
        val globalAd = GlobalAdConfig(
            show = context.resources.getBoolean(R.bool.ad_global_show) && appId.isNotBlank(),
            codeId = appId,
            name = appName,
        )
        // Interval and duration resources are stored as Int milliseconds and widened to Long.
        // Fields not passed here keep AdPlacementConfig's own defaults.
        val splashAd = AdPlacementConfig(
            type = "splash",
            name = "开屏广告",
            show = context.resources.getBoolean(R.bool.ad_splash_show) && context.getString(R.string.ad_splash_code_id).isNotBlank(),
            codeId = context.getString(R.string.ad_splash_code_id).trim(),
            showInterval = context.resources.getInteger(R.integer.ad_splash_show_interval_ms).toLong(),
        )
        val resumeSplashAd = AdPlacementConfig(
            type = "resume_splash",
            name = "恢复开屏",
            show = context.resources.getBoolean(R.bool.ad_resume_splash_show) && context.getString(R.string.ad_resume_splash_code_id).isNotBlank(),
            codeId = context.getString(R.string.ad_resume_splash_code_id).trim(),
            showInterval = context.resources.getInteger(R.integer.ad_resume_splash_show_interval_ms).toLong(),
        )
        val ledgerInterstitialAd = AdPlacementConfig(
            type = "ledger_interstitial",
            name = "账单插屏",
            show = context.resources.getBoolean(R.bool.ad_ledger_interstitial_show) && context.getString(R.string.ad_ledger_interstitial_code_id).isNotBlank(),
            codeId = context.getString(R.string.ad_ledger_interstitial_code_id).trim(),
            showInterval = context.resources.getInteger(R.integer.ad_ledger_interstitial_show_interval_ms).toLong(),
        )
        val supportRewardAd = AdPlacementConfig(
            type = "support_reward",
            name = "支持激励",
            show = context.resources.getBoolean(R.bool.ad_support_reward_show) && context.getString(R.string.ad_support_reward_code_id).isNotBlank(),
            codeId = context.getString(R.string.ad_support_reward_code_id).trim(),
            rewardDuration = context.resources.getInteger(R.integer.ad_support_reward_duration_ms).toLong(),
            showInterval = context.resources.getInteger(R.integer.ad_support_reward_show_interval_ms).toLong(),
        )
        val ledgerFeedAd = AdPlacementConfig(
            type = "ledger_feed",
            name = "账单信息流",
            show = context.resources.getBoolean(R.bool.ad_ledger_feed_show) && context.getString(R.string.ad_ledger_feed_code_id).isNotBlank(),
            codeId = context.getString(R.string.ad_ledger_feed_code_id).trim(),
            preloadInterval = context.resources.getInteger(R.integer.ad_ledger_feed_preload_interval_ms).toLong(),
        )

        return AdSettings(
            globalAd = globalAd,
            splashAd = splashAd,
            resumeSplashAd = resumeSplashAd,
            ledgerInterstitialAd = ledgerInterstitialAd,
            supportRewardAd = supportRewardAd,
            ledgerFeedAd = ledgerFeedAd,
            supportRewardExpireAt = AdPreferences.getSupportRewardExpireAt(context),
            temporaryAdFreeExpireAt = AdPreferences.getTemporaryAdFreeExpireAt(context),
            resumeSplashShownAt = AdPreferences.getResumeSplashShownAt(context),
        )
    }

    /**
     * The cloud show flag replaces the resource flag. The resource id is used only when the cloud
     * id is blank, and show stays false if both ids are blank.
     */
    private fun AdCloudInfo.toGlobalConfig(fallback: GlobalAdConfig): GlobalAdConfig {
        val resolvedCodeId = codeId.ifBlank { fallback.codeId }
        return GlobalAdConfig(
            show = show && resolvedCodeId.isNotBlank(),
            codeId = resolvedCodeId,
            name = name.ifBlank { fallback.name },
        )
    }

    /**
     * copy keeps fallback fields that the cloud cannot change, such as type. Each numeric field
     * uses the cloud value only when it is positive. Example: cloud showInterval 0 with fallback
     * 30000 gives 30000, while cloud 60000 gives 60000.
     */
    private fun AdCloudInfo.toPlacementConfig(fallback: AdPlacementConfig): AdPlacementConfig {
        val resolvedCodeId = codeId.ifBlank { fallback.codeId }
        return fallback.copy(
            name = name.ifBlank { fallback.name },
            show = show && resolvedCodeId.isNotBlank(),
            codeId = resolvedCodeId,
            rewardDuration = fallback.rewardDuration.takeIf { rewardDuration <= 0L }
                ?: rewardDuration,
            maxShowCount = fallback.maxShowCount.takeIf { maxShowCount <= 0 } ?: maxShowCount,
            preloadInterval = fallback.preloadInterval.takeIf { preloadInterval <= 0L }
                ?: preloadInterval,
            showInterval = fallback.showInterval.takeIf { showInterval <= 0L } ?: showInterval,
        )
    }
}
