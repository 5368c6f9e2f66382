/*
 * Holds process-wide ad state and runs ad SDK startup. init records the application and the
 * optional consent provider, and stops early while consent is missing. Otherwise it fetches remote
 * ad config on an IO coroutine, stores it through AdConfigProvider and reloads AdSettings. It then
 * switches to the main thread to start TTAdSdk with mediation when the global ad is enabled, and
 * creates the reward, interstitial and feed loaders once startup succeeds. The mark methods
 * replace setting with timestamped copies and persist them to AdPreferences, and the query methods
 * compare those timestamps against a caller-supplied now.
 */
package com.melvalia.adlib

import android.app.Application
import android.content.Context
import com.bytedance.sdk.openadsdk.TTAdConfig
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.melvalia.adlib.loader.FeedAdLoader
import com.melvalia.adlib.loader.InterstitialAdLoader
import com.melvalia.adlib.loader.RewardVideoAdLoader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object AdManager {
    private const val TAG = "AdManager"
    /**
     * Set only by init; the mark methods silently do nothing until init has run.
     */
    var context: Application? = null
        private set
    var consentProvider: AdConsentProvider? = null
        private set

    /**
     * These loaders stay null until SDK start succeeds and their slot is enabled, and init never
     * clears them, so a later init keeps earlier instances.
     */
    var supportRewardVideoAdLoader: RewardVideoAdLoader? = null
        private set
    var ledgerInterstitialAdLoader: InterstitialAdLoader? = null
        private set
    var ledgerFeedAdLoader: FeedAdLoader? = null
        private set
    /**
     * Replaced as a whole, through load or copy, and never mutated in place, so a reader always
     * sees one consistent snapshot.
     */
    @Volatile
    var setting: AdSettings? = null
        private set
    /**
     * Each init call overwrites this, so only the most recent caller's callback fires.
     */
    private var initCallback: (() -> Unit)? = null
    /**
     * Also becomes true on the deferred-consent path, so it does not mean the SDK was started;
     * check initSuccess for that.
     */
    @Volatile
    var initCompleted = false
        private set
    @Volatile
    var initSuccess = false
        private set

    /**
     * 主Activity的类型
     * */
    var mainActivityClass: Class<*>? = null

    /**
     * 广告是否显示
     * */
    val show: Boolean
        get() = setting?.globalAd?.show == true

    var ledgerInterstitialLastShownAt: Long = 0L

    fun init(app: Application, consentProvider: AdConsentProvider? = null, callback: (() -> Unit)? = null) {
        context = app
        this.consentProvider = consentProvider
        initCallback = callback
        // Reset before any work so anyone polling sees an in-progress state while the coroutine
        // runs.
        initSuccess = false
        initCompleted = false

        // Consent gate: if the host registered an AdConsentProvider and consent is not yet
        // granted, defer SDK init entirely.
        // On this path the callback is never invoked and initSuccess stays false. The host must
        // call init again once consent is granted.
        if (consentProvider != null && !consentProvider.hasConsent(app)) {
            AdLog.i(TAG, "init deferred: privacy consent not granted yet")
            initCompleted = true
            return
        }
        // Each call launches a new, uncancelled job, so repeated init calls can run concurrently.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val cloudInfos = AdCloudApi.loadAdInfos()
                // A null result leaves the stored config untouched, and the load below still runs,
                // so previously saved settings are used.
                if(cloudInfos == null) {
                    initSuccess = false
                } else {
                    AdLog.i(TAG, "获取云端广告配置成功！更新本地广告配置")
                    AdConfigProvider.setUp(app, cloudInfos)
                }
                // Locks the same monitor as the @Synchronized mark methods, so this reload cannot
                // interleave with their copy-and-assign.
                synchronized(this@AdManager) { setting = AdConfigProvider.load(app) }
                withContext(Dispatchers.Main) {
                    // Read once so the checks and the log below all use the same snapshot.
                    val current = setting
                    val globalAd = current?.globalAd
                    AdLog.i(
                        TAG,
                        "init start, hasSetting=${current != null}, globalShow=${globalAd?.show}, appId=${globalAd?.codeId}"
                    )
                    // show == true implies that current and globalAd are non-null, which is what
                    // lets globalAd be used without null checks inside.
                    if (globalAd?.show == true) {
                        try {
                            val config = TTAdConfig.Builder()
                                .appId(globalAd.codeId)
                                .appName(globalAd.name)
                                .useMediation(true)//设置使用TTMediationSDK
                                .debug(false)
                                .supportMultiProcess(false)
                                .build()
                            //初始化sdk
                            TTAdSdk.init(app, config)
                            //开始初始化
                            TTAdSdk.start(object : TTAdSdk.Callback {
                                // The flags are set before the loaders are built and before the
                                // callback runs, so the callback observes initSuccess == true.
                                override fun success() {
                                    initSuccess = true
                                    initCompleted = true
                                    // Shadows the property with the latest snapshot. If it is
                                    // null, the method returns before the loaders are built and
                                    // before the callback fires.
                                    val setting = setting ?: return
                                    AdLog.i(
                                        TAG,
                                        "sdk init success, reward=${setting.supportRewardAd.show}, interstitial=${setting.ledgerInterstitialAd.show}, feed=${setting.ledgerFeedAd.show}, splash=${setting.splashAd.show}, resumeSplash=${setting.resumeSplashAd.show}"
                                    )
                                    // Each slot is enabled independently, and a disabled slot
                                    // leaves its loader property unchanged.
                                    if (setting.supportRewardAd.show) {
                                        supportRewardVideoAdLoader = RewardVideoAdLoader().apply {
                                            init(app, setting.supportRewardAd)
                                        }
                                    }
                                    if (setting.ledgerInterstitialAd.show) {
                                        ledgerInterstitialAdLoader = InterstitialAdLoader().apply {
                                            init(app, setting.ledgerInterstitialAd)
                                        }
                                    }
                                    if (setting.ledgerFeedAd.show) {
                                        ledgerFeedAdLoader = FeedAdLoader().apply {
                                            init(app, setting.ledgerFeedAd)
                                        }
                                    }
                                    initCallback?.invoke()
                                }

                                override fun fail(code: Int, msg: String?) {
                                    initSuccess = false
                                    initCompleted = true
                                    AdLog.e(TAG, "融合sdk初始化失败: $code, $msg")
                                    initCallback?.invoke()
                                }
                            })
                        } catch (e: Exception) {
                            initSuccess = false
                            initCompleted = true
                            AdLog.e(TAG, "融合sdk初始化失败", e)
                            initCallback?.invoke()
                        }
                    } else {
                        initSuccess = false
                        initCompleted = true
                        AdLog.w(
                            TAG,
                            "init skipped, reason=${if (current == null) "missing_setting" else "global_ad_disabled"}"
                        )
                        initCallback?.invoke()
                    }
                }
            } catch (e: Exception) {
                initSuccess = false
                initCompleted = true
                AdLog.e(TAG, "加载广告配置失败", e)
                withContext(Dispatchers.Main) {
                    initCallback?.invoke()
                }
            }
        }
    }

    fun requestPermissionIfNecessary(context: Context) {
        AdLog.d(TAG, "requestPermissionIfNecessary")
        // The safe call skips the permission request when getAdManager returns null.
        TTAdSdk.getAdManager()
            ?.requestPermissionIfNecessary(context)
    }

    /**
     * An example: with interval 30000, lastShownAt 100000 and now 130000, the difference is 30000,
     * which is not greater than the interval, so the result is false. At now 130001 it becomes
     * true.
     */
    fun shouldShowResumeSplash(now: Long = System.currentTimeMillis()): Boolean {
        val setting = setting ?: return false
        // Checked before the init and interval rules, so an active ad-free window always
        // suppresses the resume splash.
        if (isTemporaryAdFreeActive(now)) {
            AdLog.d(TAG, "shouldShowResumeSplash=false, temporary ad free active")
            return false
        }
        val result = initSuccess &&
                setting.resumeSplashAd.show &&
                now - setting.resumeSplashShownAt > setting.resumeSplashAd.showInterval
        AdLog.d(
            TAG,
            "shouldShowResumeSplash=$result, initSuccess=$initSuccess, enabled=${setting.resumeSplashAd.show}, lastShownAt=${setting.resumeSplashShownAt}, interval=${setting.resumeSplashAd.showInterval}"
        )
        return result
    }

    @Synchronized
    fun markResumeSplashShown(now: Long = System.currentTimeMillis()) {
        val app = context ?: return
        // If setting is still null it stays null, but the preference is written anyway.
        setting = setting?.copy(resumeSplashShownAt = now)
        AdPreferences.setResumeSplashShownAt(app, now)
        AdLog.i(TAG, "markResumeSplashShown, now=$now")
    }

    /**
     * Mark the support reward grant. This does NOT touch resumeSplashShownAt.
     */
    @Synchronized
    fun markSupportRewardVerified(now: Long = System.currentTimeMillis()) {
        val app = context ?: return
        // With no reward duration configured, expireAt equals now, so the grant lapses at once.
        // For example, with now 1000 and duration 600000, expireAt is 601000.
        val expireAt = now + (setting?.supportRewardAd?.rewardDuration ?: 0L)
        setting = setting?.copy(supportRewardExpireAt = expireAt)
        AdPreferences.setSupportRewardExpireAt(app, expireAt)
        AdLog.i(TAG, "markSupportRewardVerified, now=$now, expireAt=$expireAt")
    }

    fun isTemporaryAdFreeActive(now: Long = System.currentTimeMillis()): Boolean {
        // The comparison is strict, so exactly at expireAt the window is already over.
        return setting?.let { it.temporaryAdFreeExpireAt > now } ?: false
    }

    fun temporaryAdFreeRemainingMillis(now: Long = System.currentTimeMillis()): Long {
        // An example: with expireAt 5000 and now 7000, the difference is -2000, which is clamped
        // to 0.
        val remaining = (setting?.temporaryAdFreeExpireAt ?: 0L) - now
        return remaining.coerceAtLeast(0L)
    }

    @Synchronized
    fun markTemporaryAdFreeRewardVerified(now: Long = System.currentTimeMillis()) {
        val app = context ?: return
        // falls back to 30 minutes when no positive reward duration is configured
        val duration = setting?.supportRewardAd?.rewardDuration?.takeIf { it > 0L }
            ?: 1800000L
        // An example: with now 1000 and no positive duration configured, expireAt is 1801000.
        val expireAt = now + duration
        setting = setting?.copy(temporaryAdFreeExpireAt = expireAt)
        AdPreferences.setTemporaryAdFreeExpireAt(app, expireAt)
        AdLog.i(TAG, "markTemporaryAdFreeRewardVerified, now=$now, expireAt=$expireAt")
    }
}
