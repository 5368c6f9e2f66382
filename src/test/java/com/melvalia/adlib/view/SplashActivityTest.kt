/*
 * Robolectric tests of SplashActivity. On a first launch it asks for consent; agreeing starts the
 * ads and puts the splash ad in ly_ad_container. Closing that ad, or the skip button once the
 * total timeout has passed, starts MainActivity and finishes the page. A disabled splash placement
 * or an active ad-free period skips the ad and goes straight to main, and disagreeing finishes
 * without starting anything.
 */
package com.melvalia.adlib.view

import android.content.Intent
import android.net.Uri
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.FrameLayout
import com.melvalia.adlib.AdManager
import com.melvalia.adlib.R
import com.melvalia.adlib.TestAds
import com.melvalia.adlib.TestAds.clickInDialog
import com.melvalia.adlib.TestAds.findText
import com.melvalia.adlib.TestAds.idle
import com.melvalia.adlib.TestAds.latestDialog
import com.melvalia.adlib.TestAds.payload
import com.melvalia.adlib.TestAds.startAds
import com.melvalia.adlib.TestAds.startAdsWith
import com.melvalia.adlib.TestAds.waitFor
import com.zalralix.taiyuewc.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun launch(): SplashActivity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    private fun adContainer(activity: SplashActivity) = activity.findViewById<FrameLayout>(R.id.ly_ad_container)

    private fun assertWentToMain(activity: SplashActivity) {
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun agreeingStoresConsentStartsTheAdsAndShowsTheSplashAdThenMain() {
        System.setProperty("adlib.config.url", TestAds.OFFLINE)
        // An earlier test may have left settings in AdManager. Clearing them lets this test see
        // setting being filled by the init that agreeing starts.
        TestAds.clearSettings()
        val activity = launch()
        clickInDialog("同意")
        assertTrue(AdManager.consentProvider!!.hasConsent(app))
        // The settings arrive from the IO thread in real time, while the page's wait for them runs
        // on the looper's clock.
        waitFor(0) { AdManager.setting != null }
        waitFor { adContainer(activity).childCount == 1 }
        assertTrue(AdManager.initSuccess)
        // While the ad is showing nothing has been started; main opens only through the ad's close
        // control.
        assertNull(shadowOf(activity).nextStartedActivity)

        adContainer(activity).findText("关闭")!!.performClick()
        assertWentToMain(activity)
    }

    @Test
    fun disagreeingClosesWithoutStartingAnything() {
        val activity = launch()
        clickInDialog("不同意")
        assertTrue(activity.isFinishing)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(AdManager.consentProvider!!.hasConsent(app))
    }

    @Test
    fun policyLinkOpensItsAddress() {
        val activity = launch()
        val message = latestDialog()!!.window!!.decorView.findText(
            activity.getString(R.string.ad_lib_privacy_dialog_message) + activity.getString(R.string.ad_lib_privacy_link_text)
        )!!
        val text = message.text as Spanned
        // The message and the link text are one TextView holding a single clickable span, and
        // tapping it should fire a VIEW intent for the policy address.
        text.getSpans(0, text.length, ClickableSpan::class.java).single().onClick(message)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse("https://example.com/privacy"), opened.data)
    }

    @Test
    fun skipButtonShowsAfterTheTotalTimeoutAndGoesToMain() {
        startAds()
        val activity = launch()
        waitFor { adContainer(activity).childCount == 1 }
        val skip = activity.findViewById<View>(R.id.btn_over_time)
        // The skip button stays hidden while the ad shows, and 20,000 ms of looper time is past
        // the page's total timeout.
        assertEquals(View.GONE, skip.visibility)
        idle(20000)
        assertEquals(View.VISIBLE, skip.visibility)
        skip.performClick()
        assertWentToMain(activity)
    }

    @Test
    fun disabledSplashGoesStraightToMain() {
        // With the splash placement off, 100 ms of looper time is enough for the page to reach
        // main without adding an ad view.
        startAdsWith(payload("""{"key":"KEY_AD_SETTING_SPLASH","show":false}"""))
        val activity = launch()
        idle(100)
        assertEquals(0, adContainer(activity).childCount)
        assertWentToMain(activity)
    }

    @Test
    fun adFreePeriodGoesStraightToMain() {
        startAds()
        // An ad-free period set before launch makes the page skip the ad even though the splash
        // placement is on.
        AdManager.markTemporaryAdFreeRewardVerified()
        val activity = launch()
        idle(100)
        assertEquals(0, adContainer(activity).childCount)
        assertWentToMain(activity)
    }
}
