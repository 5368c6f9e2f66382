/*
 * Connects the game page in a WebView to native Android features: rewarded and interstitial ads, a
 * stored high score, and vibration. The page calls the annotated methods. Each rewarded-ad method
 * first shows a confirm dialog on the UI thread, then runs the ad through AdActions, and reports
 * the outcome back to the page by running a JavaScript snippet through callGameJs. The high-score
 * methods share one SharedPreferences file and its "high_score" key.
 */
package com.zalralix.taiyuewc.bridge

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast
import com.melvalia.adlib.AdActions
import com.melvalia.adlib.AdManager
import com.zalralix.taiyuewc.AppDialog
import com.zalralix.taiyuewc.MainActivity
import com.zalralix.taiyuewc.R

/**
 * Holds the activity, which is used for dialogs, toasts, string resources, system services and
 * running JavaScript. The webView is stored, but the methods shown here never use it.
 */
class GameJsBridge(
    private val activity: MainActivity,
    private val webView: WebView
) {

    private val TAG = "GameJsBridge"

    /**
     * This file is shared by saveHighScore and getHighScore, so both use the same key and the same
     * default of 0.
     */
    private val prefs = activity.getSharedPreferences("foodstack_prefs", Context.MODE_PRIVATE)

    // ---- 激励广告：复活 ----
    @JavascriptInterface
    fun showReviveAd() {
        Log.i(TAG, "showReviveAd called")
        // JavascriptInterface methods run on a WebView background thread, not the main thread, so
        // showing the dialog and the ad is posted to the UI thread.
        activity.runOnUiThread {
            // Choosing the negative button removes the 'hidden' class from the game-over screen,
            // so declining the revive shows that screen again instead of leaving the game waiting.
            // rewardVerified is a new local for each confirmation, so a reward from an earlier ad
            // cannot carry over.
            AppDialog.confirm(
                context = activity,
                title = activity.getString(R.string.revive_confirm_title),
                message = activity.getString(R.string.revive_confirm_message),
                positiveText = activity.getString(R.string.reward_feature_watch),
                onConfirm = {
                    var rewardVerified = false

                    AdActions.showSupportRewardVideoAd(
                        activity = activity,
                        onAdShown = {
                            Log.i(TAG, "revive ad shown")
                        },
                        onAdSkipped = {
                            Toast.makeText(activity, R.string.reward_feature_skipped, Toast.LENGTH_SHORT).show()
                            callGameJs("window.onReviveAdResult && window.onReviveAdResult(false, 'skipped')")
                        },
                        onRewardVerified = {
                            Log.i(TAG, "revive ad reward verified")
                            rewardVerified = true
                        },
                        onAdClosed = {
                            Log.i(TAG, "revive ad closed, rewardVerified=$rewardVerified")
                            if (rewardVerified) {
                                // Success is reported only on close, and only if onRewardVerified
                                // fired first. A close without a reward sends nothing back to the
                                // game.
                                callGameJs("window.onReviveAdResult && window.onReviveAdResult(true, 'verified')")
                            }
                        },
                        onLoadFailed = {
                            Toast.makeText(activity, R.string.reward_feature_load_failed, Toast.LENGTH_SHORT).show()
                            callGameJs("window.onReviveAdResult && window.onReviveAdResult(false, 'failed')")
                        }
                    )
                },
                onNegative = {
                    callGameJs("document.getElementById('gameover-screen').classList.remove('hidden')")
                }
            )
        }
    }

    // ---- 激励广告：双倍积分 ----
    @JavascriptInterface
    fun showDoubleScoreAd() {
        Log.i(TAG, "showDoubleScoreAd called")
        activity.runOnUiThread {
            // No onNegative is passed here, so declining the double-score offer sends nothing back
            // to the page. Skipped and failed results both report false with no reason string,
            // unlike the revive callback.
            AppDialog.confirm(
                context = activity,
                title = activity.getString(R.string.double_score_confirm_title),
                message = activity.getString(R.string.double_score_confirm_message),
                positiveText = activity.getString(R.string.reward_feature_watch),
                onConfirm = {
                    var rewardVerified = false

                    AdActions.showSupportRewardVideoAd(
                        activity = activity,
                        onAdShown = {
                            Log.i(TAG, "double score ad shown")
                        },
                        onAdSkipped = {
                            Toast.makeText(activity, R.string.reward_feature_skipped, Toast.LENGTH_SHORT).show()
                            callGameJs("window.onDoubleScoreAdResult && window.onDoubleScoreAdResult(false)")
                        },
                        onRewardVerified = {
                            Log.i(TAG, "double score ad reward verified")
                            rewardVerified = true
                        },
                        onAdClosed = {
                            Log.i(TAG, "double score ad closed, rewardVerified=$rewardVerified")
                            if (rewardVerified) {
                                // As with revive, true is sent only when the ad closes after
                                // onRewardVerified has already set the flag. A close without the
                                // reward reports nothing.
                                callGameJs("window.onDoubleScoreAdResult && window.onDoubleScoreAdResult(true)")
                            }
                        },
                        onLoadFailed = {
                            Toast.makeText(activity, R.string.reward_feature_load_failed, Toast.LENGTH_SHORT).show()
                            callGameJs("window.onDoubleScoreAdResult && window.onDoubleScoreAdResult(false)")
                        }
                    )
                }
            )
        }
    }

    // ---- 激励广告：撤回 ----
    @JavascriptInterface
    fun showUndoAd() {
        Log.i(TAG, "showUndoAd called")
        activity.runOnUiThread {
            // If the player declines the undo, the page's gameOver() is called, so refusing the ad
            // ends the game.
            AppDialog.confirm(
                context = activity,
                title = activity.getString(R.string.undo_confirm_title),
                message = activity.getString(R.string.undo_confirm_message),
                positiveText = activity.getString(R.string.reward_feature_watch),
                onConfirm = {
                    var rewardVerified = false

                    AdActions.showSupportRewardVideoAd(
                        activity = activity,
                        onAdShown = {
                            Log.i(TAG, "undo ad shown")
                        },
                        onAdSkipped = {
                            Toast.makeText(activity, R.string.reward_feature_skipped, Toast.LENGTH_SHORT).show()
                            callGameJs("window.onUndoAdResult && window.onUndoAdResult(false)")
                        },
                        onRewardVerified = {
                            Log.i(TAG, "undo ad reward verified")
                            rewardVerified = true
                        },
                        onAdClosed = {
                            Log.i(TAG, "undo ad closed, rewardVerified=$rewardVerified")
                            if (rewardVerified) {
                                callGameJs("window.onUndoAdResult && window.onUndoAdResult(true)")
                            }
                        },
                        onLoadFailed = {
                            Toast.makeText(activity, R.string.reward_feature_load_failed, Toast.LENGTH_SHORT).show()
                            callGameJs("window.onUndoAdResult && window.onUndoAdResult(false)")
                        }
                    )
                },
                onNegative = {
                    callGameJs("gameOver()")
                }
            )
        }
    }

    // ---- 插屏广告 ----
    @JavascriptInterface
    fun tryShowInterstitialAd() {
        Log.i(TAG, "tryShowInterstitialAd called")
        activity.runOnUiThread {
            // The callback only logs, so the page never learns whether an interstitial was shown,
            // and it has no result callback to wait for.
            AdActions.tryShowLedgerInterstitial(activity) {
                Log.i(TAG, "interstitial closed or skipped")
            }
        }
    }

    // ---- 奖励广告开关 ----
    @JavascriptInterface
    fun isRewardAdEnabled(): Boolean = AdManager.show

    // ---- 数据存储 ----
    @JavascriptInterface
    fun saveHighScore(score: Int) {
        // The score is written only if it beats the stored value. For example, with 120 stored, a
        // score of 95 leaves 120 in place and a score of 150 stores 150. Because the default is 0,
        // a score of 0 or below is never written while nothing is stored yet.
        val current = prefs.getInt("high_score", 0)
        if (score > current) {
            // apply() writes asynchronously, so getHighScore called right after this still reads
            // the new value from the in-memory preferences.
            prefs.edit().putInt("high_score", score).apply()
            Log.i(TAG, "new high score: $score")
        }
    }

    /**
     * Returns 0 until a positive score has been saved.
     */
    @JavascriptInterface
    fun getHighScore(): Int = prefs.getInt("high_score", 0)

    // ---- 震动 ----
    @JavascriptInterface
    fun vibrate(ms: Long) {
        // VibrationEffect.createOneShot throws IllegalArgumentException when ms is 0 or negative.
        // The catch turns that, or any other failure, into a log warning, so a bad value from the
        // page cannot crash the app.
        try {
            val vibrator = activity.getSystemService(Vibrator::class.java)
            // The safe call skips vibrating quietly when the service lookup returns null.
            vibrator?.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
        } catch (e: Exception) {
            Log.w(TAG, "vibrate failed: ${e.message}")
        }
    }

    // ---- 内部调用游戏 JS ----
    private fun callGameJs(script: String) {
        // Every result snippet is guarded with `window.handler && ...`, so if the page has not
        // defined a handler, the script does nothing instead of throwing a JavaScript error.
        activity.callJs(script)
    }
}
