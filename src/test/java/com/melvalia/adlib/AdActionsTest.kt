/*
 * Robolectric tests of AdActions' reward and interstitial shows and of AdManager's ad-free timing.
 * Each test starts the ads against the offline config or a locally served one, then drives the ad
 * through the dialog it appears in. Callbacks are recorded in events, so both which ones ran and
 * their order are checked. idle advances the main looper clock for the timed steps.
 */
package com.melvalia.adlib

import android.app.Activity
import com.melvalia.adlib.TestAds.clickInDialog
import com.melvalia.adlib.TestAds.findText
import com.melvalia.adlib.TestAds.idle
import com.melvalia.adlib.TestAds.latestDialog
import com.melvalia.adlib.TestAds.payload
import com.melvalia.adlib.TestAds.startAds
import com.melvalia.adlib.TestAds.startAdsWith
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AdActionsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = mutableListOf<String>()

    private fun showReward() = AdActions.showSupportRewardVideoAd(
        activity,
        onAdShown = { events += "shown" },
        onAdSkipped = { events += "skipped" },
        onRewardVerified = { events += "rewarded" },
        onAdClosed = { events += "closed" },
        onLoadFailed = { events += "failed" }
    )

    @Test
    fun rewardVideoWatchedToTheEndGrantsTheReward() {
        startAds()
        showReward()
        idle()
        assertEquals(listOf("shown"), events)
        // The first idle only lets the load finish and the show begin. 6000 ms more plays the
        // video far enough that closing yields rewarded before closed.
        idle(6000)
        clickInDialog("关闭")
        assertEquals(listOf("shown", "rewarded", "closed"), events)
        val expireAt = AdPreferences.getSupportRewardExpireAt(app)
        // Expiry is now plus the resource reward duration of 1,800,000 ms, which is 30 minutes;
        // the 10,000 ms window absorbs the time spent in the test.
        assertTrue(expireAt - System.currentTimeMillis() in 1_790_000L..1_800_000L)
        assertEquals(expireAt, AdManager.setting!!.supportRewardExpireAt)
    }

    @Test
    fun skippedRewardVideoGrantsNothing() {
        startAds()
        showReward()
        idle(1000)
        // Skipping after 1000 ms closes the ad without verification, so no expiry is written.
        clickInDialog("跳过")
        assertEquals(listOf("shown", "skipped", "closed"), events)
        assertEquals(0L, AdPreferences.getSupportRewardExpireAt(app))
    }

    @Test
    fun rewardPlacementOffFailsTheLoad() {
        // With the reward placement off, the load fails before any looper time passes and no ad
        // dialog opens.
        startAdsWith(payload("""{"key":"KEY_AD_SETTING_MEDIA_PLAYER_REWARD","show":false}"""))
        showReward()
        assertEquals(listOf("failed"), events)
        assertNull(latestDialog())
    }

    @Test
    fun secondCallWhileALoadRunsFailsAtOnceAndTheFirstGoesOn() {
        startAds()
        showReward()
        // The second call finds a load pending and fails at once; idling then lets the first call
        // go on to show.
        showReward()
        assertEquals(listOf("failed"), events)
        idle()
        assertEquals(listOf("failed", "shown"), events)
    }

    @Test
    fun interstitialShowsOncePerIntervalAndNotWhileAdFree() {
        startAds()
        var closed = 0
        AdActions.tryShowLedgerInterstitial(activity) { closed++ }
        idle()
        assertNotNull(latestDialog()!!.window!!.decorView.findText("插屏广告"))
        clickInDialog("关闭")
        assertEquals(1, closed)

        // Inside the show interval, the call runs the close callback at once and shows nothing.
        AdActions.tryShowLedgerInterstitial(activity) { closed++ }
        idle()
        assertEquals(2, closed)
        assertNull(latestDialog())

        // Resetting the last-shown time leaves only the ad-free period to block the third call.
        // That call closes at once and leaves the timestamp unchanged.
        AdManager.ledgerInterstitialLastShownAt = 0L
        AdManager.markTemporaryAdFreeRewardVerified()
        AdActions.tryShowLedgerInterstitial(activity) { closed++ }
        assertEquals(3, closed)
        assertEquals(0L, AdManager.ledgerInterstitialLastShownAt)
    }

    @Test
    fun adFreePeriodRunsItsDurationAndReadsZeroAfter() {
        startAds()
        val now = System.currentTimeMillis()
        AdManager.markTemporaryAdFreeRewardVerified(now)
        assertTrue(AdManager.isTemporaryAdFreeActive(now))
        assertEquals(1800000L, AdManager.temporaryAdFreeRemainingMillis(now))
        assertEquals(now + 1800000, AdPreferences.getTemporaryAdFreeExpireAt(app))
        // Remaining time reaches 0 exactly at expiry and stays 0 long after, so it never goes
        // negative.
        assertEquals(0L, AdManager.temporaryAdFreeRemainingMillis(now + 1800000))
        assertEquals(0L, AdManager.temporaryAdFreeRemainingMillis(now + 9000000))
        assertTrue(!AdManager.isTemporaryAdFreeActive(now + 1800000))
    }

    @Test
    fun permissionRequestReachesTheSdk() {
        AdManager.requestPermissionIfNecessary(activity)
        // The request is seen as one line logged under the TTAdSdk tag.
        assertEquals(1, ShadowLog.getLogsForTag("TTAdSdk").size)
    }
}
