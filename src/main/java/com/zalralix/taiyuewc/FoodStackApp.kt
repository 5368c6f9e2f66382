/*
 * Shows a resume splash ad each time the app returns to the foreground. At startup it hands
 * AdManager the main activity class and a consent provider backed by SharedPreferences. Lifecycle
 * callbacks count started activities. When the count rises from 0 to 1, consent is granted and
 * AdManager allows it, the ResumeSplashActivity is launched. Stops lower the count again.
 */
package com.zalralix.taiyuewc

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.melvalia.adlib.AdConsentProvider
import com.melvalia.adlib.AdManager
import com.melvalia.adlib.view.ResumeSplashActivity
import com.melvalia.adlib.view.SplashActivity

class FoodStackApp : Application() {
    /**
     * Started minus stopped activities; zero means nothing is visible, so the next start is a
     * return from background.
     */
    private var activityCount = 0
    /**
     * Blocks a second resume splash until every activity has stopped.
     */
    private var isShowingResumeSplash = false

    /**
     * A missing "privacy_consent" key reads as false, so consent stays off until
     * setConsent(context, true) runs.
     */
    private val consentProvider = object : AdConsentProvider {
        override fun hasConsent(context: Context): Boolean {
            return context.getSharedPreferences("foodstack_prefs", Context.MODE_PRIVATE)
                .getBoolean("privacy_consent", false)
        }

        override fun setConsent(context: Context, granted: Boolean) {
            context.getSharedPreferences("foodstack_prefs", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("privacy_consent", granted)
                .apply()
        }
    }

    override fun onCreate() {
        super.onCreate()

        AdManager.mainActivityClass = MainActivity::class.java
        AdManager.init(this, consentProvider)

        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                // 跳过启动广告和切屏广告自身的Activity
                if (activity is SplashActivity || activity is ResumeSplashActivity) {
                    // Splash screens are still counted so their later stop decrement stays
                    // balanced, but they never trigger an ad.
                    activityCount++
                    return
                }

                // 应用从后台回到前台时显示切屏广告
                // 必须先检查同意状态，未同意时不记录展示时间
                if (++activityCount == 1 && !isShowingResumeSplash
                    && consentProvider.hasConsent(activity)
                    && AdManager.shouldShowResumeSplash()
                ) {
                    // ResumeSplashActivity's own start then takes the early branch, raising the
                    // count from 1 to 2.
                    isShowingResumeSplash = true
                    AdManager.markResumeSplashShown()
                    activity.startActivity(Intent(activity, ResumeSplashActivity::class.java))
                }
            }

            override fun onActivityStopped(activity: Activity) {
                // The clamp stops an unmatched stop from pushing the count below zero.
                activityCount = (activityCount - 1).coerceAtLeast(0)
                if (activityCount == 0) {
                    // Clearing here re-arms the resume splash for the next foreground entry.
                    isShowingResumeSplash = false
                }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
