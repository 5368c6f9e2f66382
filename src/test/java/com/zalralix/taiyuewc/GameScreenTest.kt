/*
 * Drives the game screen end to end under Robolectric: each test builds a MainActivity, takes the
 * WebView it shows and the GameJsBridge registered on it as AndroidBridge, and calls bridge
 * methods directly. Results are read back from the last script the bridge evaluated in the
 * WebView, from toasts and from the ad dialogs. Ad tests call startAds, or startAdsWith a settings
 * payload, first. takeOffer then walks a reward offer through its confirm dialog and the video.
 */
package com.zalralix.taiyuewc

import android.os.Vibrator
import android.view.ViewGroup
import android.webkit.WebView
import com.melvalia.adlib.TestAds.clickInDialog
import com.melvalia.adlib.TestAds.findText
import com.melvalia.adlib.TestAds.idle
import com.melvalia.adlib.TestAds.latestDialog
import com.melvalia.adlib.TestAds.payload
import com.melvalia.adlib.TestAds.startAds
import com.melvalia.adlib.TestAds.startAdsWith
import com.zalralix.taiyuewc.bridge.GameJsBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GameScreenTest {
    /**
     * JUnit makes a new test instance per test, so each test gets its own activity, WebView and
     * bridge.
     */
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * The cast fails the test unless the content frame's first child is the WebView.
     */
    private val webView = main.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
    private val bridge = shadowOf(webView).getJavascriptInterface("AndroidBridge") as GameJsBridge

    /**
     * Only the most recent script is kept, so each assertion must follow the bridge call whose
     * output it checks.
     */
    private fun lastScript() = shadowOf(webView).lastEvaluatedJavascript

    /** Confirms the offer, then watches the stand-in's video to the end or skips it. */
    private fun takeOffer(offer: () -> Unit, watch: Boolean) {
        offer()
        // The offer first asks for confirmation, and this clicks its watch button.
        clickInDialog(main.getString(R.string.reward_feature_watch))
        idle()
        if (watch) {
            // Six seconds outlasts the reward video's countdown of five one-second ticks, after
            // which its control turns from skip to close.
            idle(6000)
            clickInDialog("关闭")
        } else {
            // Clicking the control before the countdown ends counts as a skip.
            clickInDialog("跳过")
        }
    }

    @Test
    fun gameScreenShowsThePageWithTheBridgeAndRunsScriptsInIt() {
        assertEquals("file:///android_asset/index.html", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        main.callJs("newRound()")
        assertEquals("newRound()", lastScript())
        // requestPermissionIfNecessary logs once under this tag per call, so one entry means setup
        // asked exactly once.
        assertEquals(1, ShadowLog.getLogsForTag("TTAdSdk").size)
    }

    @Test
    fun reviveWatchedToTheEndIsVerified() {
        startAds()
        takeOffer(bridge::showReviveAd, watch = true)
        assertEquals("window.onReviveAdResult && window.onReviveAdResult(true, 'verified')", lastScript())
    }

    @Test
    fun reviveSkippedOrFailedIsRefusedWithAToast() {
        startAds()
        takeOffer(bridge::showReviveAd, watch = false)
        assertEquals("window.onReviveAdResult && window.onReviveAdResult(false, 'skipped')", lastScript())
        assertEquals(main.getString(R.string.reward_feature_skipped), ShadowToast.getTextOfLatestToast())

        // With the reward media player setting off, the next accepted offer ends in 'failed' with
        // the load-failed toast instead of a video.
        startAdsWith(payload("""{"key":"KEY_AD_SETTING_MEDIA_PLAYER_REWARD","show":false}"""))
        bridge.showReviveAd()
        clickInDialog(main.getString(R.string.reward_feature_watch))
        assertEquals("window.onReviveAdResult && window.onReviveAdResult(false, 'failed')", lastScript())
        assertEquals(main.getString(R.string.reward_feature_load_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun decliningReviveShowsGameOverAndDecliningUndoEndsTheGame() {
        // No ads are started here, because cancelling answers without loading one.
        bridge.showReviveAd()
        clickInDialog(main.getString(R.string.cancel))
        // Declining revive only reveals the game-over screen; declining undo is what calls
        // gameOver().
        assertEquals("document.getElementById('gameover-screen').classList.remove('hidden')", lastScript())
        bridge.showUndoAd()
        clickInDialog(main.getString(R.string.cancel))
        assertEquals("gameOver()", lastScript())
    }

    @Test
    fun doubleScoreWatchedToTheEndIsGranted() {
        startAds()
        takeOffer(bridge::showDoubleScoreAd, watch = true)
        assertEquals("window.onDoubleScoreAdResult && window.onDoubleScoreAdResult(true)", lastScript())
    }

    @Test
    fun undoWatchedToTheEndIsGranted() {
        startAds()
        takeOffer(bridge::showUndoAd, watch = true)
        assertEquals("window.onUndoAdResult && window.onUndoAdResult(true)", lastScript())
    }

    @Test
    fun restartShowsTheInterstitialOncePerInterval() {
        startAds()
        bridge.tryShowInterstitialAd()
        idle()
        // The caption is the full-screen ad's own text, so finding it shows the interstitial
        // rather than a reward video.
        assertNotNull(latestDialog()!!.window!!.decorView.findText("插屏广告"))
        clickInDialog("关闭")
        // A second try right after closing falls inside the interval, so no dialog appears.
        bridge.tryShowInterstitialAd()
        idle()
        assertNull(latestDialog())
    }

    @Test
    fun rewardAdsFollowTheGlobalSetting() {
        startAds()
        assertTrue(bridge.isRewardAdEnabled())
        startAdsWith(payload("""{"key":"KEY_AD_SETTING_GLOBAL","show":false}"""))
        assertFalse(bridge.isRewardAdEnabled())
    }

    @Test
    fun highScoreKeepsTheHighest() {
        // The value is zero before any save. A lower score such as 4 after 10 leaves 10, and a
        // higher one such as 12 replaces it.
        assertEquals(0, bridge.getHighScore())
        bridge.saveHighScore(10)
        bridge.saveHighScore(4)
        assertEquals(10, bridge.getHighScore())
        bridge.saveHighScore(12)
        assertEquals(12, bridge.getHighScore())
    }

    @Test
    fun vibrateVibratesAndZeroDoesNothing() {
        val vibrator = shadowOf(main.getSystemService(Vibrator::class.java))
        // A zero duration must not start the vibrator, while 30 runs it for 30 ms.
        bridge.vibrate(0)
        assertFalse(vibrator.isVibrating)
        bridge.vibrate(30)
        assertTrue(vibrator.isVibrating)
        assertEquals(30L, vibrator.milliseconds)
    }
}
