/*
 * Shows a full-screen splash ad before handing over to the host app's main activity. onCreate
 * inflates the layout and then either asks for privacy consent in a custom dialog or goes straight
 * to startAdLoading; accepting consent initialises AdManager and then starts loading too.
 * startAdLoading waits for AdManager.setting and checks the ad-free and show switches. It then
 * starts two jobs: one reveals a skip button after a total timeout, and the other waits for SDK
 * init before calling loadSplashAd. SDK callbacks either attach the rendered ad view to the
 * container or call toMain, the single exit, which the jumped flag lets run only once and which
 * cancels both jobs.
 */
package com.melvalia.adlib.view

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.UnderlineSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.CSJAdError
import com.bytedance.sdk.openadsdk.CSJSplashAd
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot
import com.melvalia.adlib.AdLog
import com.melvalia.adlib.AdManager
import com.melvalia.adlib.AdPlacementConfig
import com.melvalia.adlib.AdSettings
import com.melvalia.adlib.AdUiUtils
import com.melvalia.adlib.R
import com.melvalia.adlib.databinding.AdlibActivitySplashBinding
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 开屏广告页
 *
 * ## 使用方式
 * 在 [android.app.Application.onCreate] 中设置主页 Activity：
 * ```kotlin
 * override fun onCreate() {
 *     super.onCreate()
 *     AdManager.mainActivityClass = MainActivity::class.java
 * }
 * ```
 *
 * 为防止 SDK 初始化未完成导致加载失败，加载前用 [AdManager.initSuccess] 判断。
 */
open class SplashActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before anything else reads it; later callbacks such as the timeout job
     * use it to reveal the skip button.
     */
    private lateinit var binding: AdlibActivitySplashBinding
    /**
     * Set only when an ad renders, so onDestroy can release its mediation manager; it stays null
     * otherwise.
     */
    private var splashAd: CSJSplashAd? = null

    /**
     * Load timeout in milliseconds, 3000 * 2 = 6000. It bounds both the wait for SDK init and the
     * timeout passed to loadSplashAd, so together the two can take about 12 seconds.
     */
    private val adTimeout = 3000 * 2
    /**
     * 20000 ms after ad preparation starts, the skip button appears; reaching this timeout does
     * not by itself leave the page.
     */
    private val totalTimeout = 10000L * 2

    /**
     * Created in startAdLoading; while it is null, the safe call in loadSplashAd skips the
     * request.
     */
    private var adNativeLoader: TTAdNative? = null
    /**
     * Filled from the placement config in startAdLoading; loadSplashAd treats a blank value as a
     * reason to leave.
     */
    private var codeId = ""

    // 防止重复
    private var jumped = false

    /**
     * Each job is started at most once while active and is cancelled by toMain; because they run
     * in lifecycleScope, both also end when the activity is destroyed.
     */
    private var timeoutJob: Job? = null
    private var waitAdInitJob: Job? = null

    /**
     * The placement that this page shows.
     */
    protected open fun placement(setting: AdSettings): AdPlacementConfig = setting.splashAd

    /**
     * Whether the page starts the main activity when it is done, or only finishes.
     */
    protected open val opensMain = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = AdlibActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupSplashView()

        AdLog.i(TAG, "onCreate")

        // 禁止返回键退出
        onBackPressedDispatcher.addCallback(this) {}

        // Only the total-timeout job makes this button visible; tapping it leaves through toMain
        // like any other exit.
        binding.btnOverTime.setOnClickListener {
            toMain("manual_skip")
        }

        // With no consent provider, or one that already has consent, loading starts at once;
        // otherwise nothing loads until a dialog button is pressed.
        val consentProvider = AdManager.consentProvider
        if (consentProvider != null && !consentProvider.hasConsent(this)) {
            showPrivacyAgreementDialog()
        } else {
            startAdLoading()
        }
    }

    /**
     * Releases the rendered ad's mediation resources before the activity goes away and clears
     * splashAd so the page holds no reference to the ad.
     */
    override fun onDestroy() {
        splashAd?.mediationManager?.destroy()
        splashAd = null
        super.onDestroy()
    }

    private fun setupSplashView() {
        // getIdentifier returns 0 when the host app has no mipmap named splash_view; in that case
        // the image is hidden rather than shown empty.
        val splashDrawableId = resources.getIdentifier("splash_view", "mipmap", packageName)
        if (splashDrawableId != 0) {
            binding.splashView.setImageResource(splashDrawableId)
            binding.splashView.visibility = View.VISIBLE
        } else {
            binding.splashView.visibility = View.GONE
        }
    }

    private fun showPrivacyAgreementDialog() {
        AdLog.i(TAG, "show privacy agreement dialog")

        val messageText = buildPrivacyMessage()
        // A plain Dialog with its own view tree. It cannot be cancelled by back or by outside
        // taps, so the two buttons are the only ways out.
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        val dialogRoot = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = ViewGroup.LayoutParams(
                dialogWidth(),
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setPadding(dp(20), dp(18), dp(20), dp(16))
            background = roundedFill(Color.WHITE, dp(18).toFloat())
        }

        dialogRoot.addView(
            TextView(this).apply {
                text = getString(R.string.ad_lib_privacy_dialog_title)
                textSize = 18f
                typeface = Typeface.DEFAULT_BOLD
                includeFontPadding = false
                setTextColor(Color.parseColor("#FF202124"))
            },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = dp(14)
            }
        )

        // LinkMovementMethod is what lets the ClickableSpan from buildPrivacyMessage receive taps;
        // the transparent highlight keeps the link from flashing a selection colour when pressed.
        val messageView = TextView(this).apply {
            text = messageText
            textSize = 15f
            setLineSpacing(dp(3).toFloat(), 1f)
            setTextColor(Color.parseColor("#FF5F6368"))
            highlightColor = Color.TRANSPARENT
            movementMethod = LinkMovementMethod.getInstance()
        }

        dialogRoot.addView(
            ScrollView(this).apply {
                overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
                addView(messageView)
            },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )

        val actions = LinearLayout(this).apply {
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            orientation = LinearLayout.HORIZONTAL
        }
        actions.addView(
            dialogButton(
                text = getString(R.string.ad_lib_privacy_dialog_disagree),
                primary = false
            ) {
                // Declining closes the dialog and finishes the activity without calling toMain, so
                // the main activity is not started from here.
                AdLog.i(TAG, "privacy agreement rejected")
                dialog.dismiss()
                finish()
            }
        )
        actions.addView(
            dialogButton(
                text = getString(R.string.ad_lib_privacy_dialog_agree),
                primary = true
            ) {
                // Consent is stored before AdManager.init receives the provider. startAdLoading
                // does not assume init has finished, because it polls for the setting and for
                // initSuccess.
                AdLog.i(TAG, "privacy agreement accepted")
                dialog.dismiss()
                AdManager.consentProvider?.setConsent(this, true)
                AdManager.init(application, AdManager.consentProvider)
                startAdLoading()
            },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                marginStart = dp(10)
            }
        )
        // The button row has a fixed height of 48 dp, with 18 dp of space above it.
        dialogRoot.addView(
            actions,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(48)
            ).apply {
                topMargin = dp(18)
            }
        )

        dialog.setContentView(dialogRoot)
        // Window settings are applied before show and again after it, so the width, dim and
        // gravity set here are what the shown window ends up with.
        configurePrivacyDialogWindow(dialog)
        dialog.show()
        configurePrivacyDialogWindow(dialog)
    }

    /**
     * Builds the message followed by the link text and marks the appended part as the link. With a
     * 40-character message and a 6-character link text, the spans cover indices 40 to 46. The
     * underline is added even when the URL is blank, so the link text looks the same but does
     * nothing when tapped.
     */
    private fun buildPrivacyMessage(): SpannableStringBuilder {
        val message = getString(R.string.ad_lib_privacy_dialog_message)
        val linkText = getString(R.string.ad_lib_privacy_link_text)
        val privacyUrl = getString(R.string.ad_lib_privacy_url)
        val fullText = SpannableStringBuilder(message).append(linkText)
        val start = message.length
        val end = fullText.length

        if (privacyUrl.isNotBlank()) {
            fullText.setSpan(
                object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        // Opens the URL in whatever app handles ACTION_VIEW for it.
                        val uri = Uri.parse(privacyUrl)
                        startActivity(Intent(Intent.ACTION_VIEW, uri))
                    }
                },
                start,
                end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        fullText.setSpan(UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return fullText
    }

    /**
     * primary selects the accent text colour and a translucent fill; the other button gets a grey
     * text colour and a transparent fill.
     */
    private fun dialogButton(text: String, primary: Boolean, onClick: () -> Unit): TextView {
        return TextView(this).apply {
            this.text = text
            gravity = Gravity.CENTER
            textSize = 14f
            typeface = Typeface.DEFAULT_BOLD
            minHeight = dp(40)
            minimumWidth = dp(84)
            setPadding(dp(18), dp(8), dp(18), dp(8))
            setTextColor(Color.parseColor(if (primary) "#FF4EACE7" else "#FF5F6368"))
            background = roundedFill(
                if (primary) Color.argb(26, 78, 172, 231) else Color.TRANSPARENT,
                dp(20).toFloat()
            )
            setOnClickListener { onClick() }
        }
    }

    private fun roundedFill(color: Int, radius: Float): GradientDrawable {
        return GradientDrawable().apply {
            cornerRadius = radius
            setColor(color)
        }
    }

    /**
     * Converts dp to pixels, rounding to nearest. At density 2.75, dp(20) = 20 * 2.75 + 0.5 =
     * 55.5, which truncates to 55.
     */
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density + 0.5f).toInt()
    }

    /**
     * 86% of the screen width, truncated: 1080 px gives 928.8, so 928.
     */
    private fun dialogWidth(): Int {
        return (resources.displayMetrics.widthPixels * 0.86f).toInt()
    }

    private fun configurePrivacyDialogWindow(dialog: Dialog) {
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setGravity(Gravity.CENTER)
            setWindowAnimations(0)
            // The attributes copy is modified and then assigned back, because the window applies
            // layout attribute changes on assignment.
            attributes = attributes.apply {
                width = dialogWidth()
                dimAmount = 0.36f
                gravity = Gravity.CENTER
                windowAnimations = 0
            }
        }
    }

    /**
     * 开始加载广告
     */
    internal fun startAdLoading() {
        // Runs from onCreate or after consent is accepted; the guards in startTimeoutJob and
        // startWaitAdInitJob keep a repeated call from starting duplicate jobs.
        AdLog.d(TAG, "startAdLoading")
        lifecycleScope.launch {
            // 等待广告配置的最长时间
            val maxWaitTime = 15000L
            var waitedTime = 0L
            // Polls every 100 ms for up to 15000 ms, so at most 150 checks; it ends early once
            // AdManager.setting is non-null.
            while (waitedTime < maxWaitTime && AdManager.setting == null) {
                delay(100)
                waitedTime += 100
            }

            val setting = AdManager.setting
            // The temporary ad-free check comes first, so it skips the splash even when no setting
            // has arrived.
            if (AdManager.isTemporaryAdFreeActive()) {
                AdLog.i(TAG, "skip splash, temporary ad free active")
                toMain("temporary_ad_free")
                return@launch
            }
            // Leaves when the setting never arrived, the global switch is off or this page's
            // placement is off; placement is overridable, so a subclass is checked against its own
            // config.
            if (setting == null || !setting.globalAd.show || !placement(setting).show) {
                AdLog.w(
                    TAG,
                    "skip splash, hasSetting=${setting != null}, " +
                            "globalShow=${setting?.globalAd?.show}, splashShow=${setting?.let { placement(it).show }}",
                )
                toMain("config_disabled")
                return@launch
            }
            codeId = placement(setting).codeId
            adNativeLoader = TTAdSdk.getAdManager().createAdNative(this@SplashActivity)
            AdLog.i(
                TAG,
                "prepare splash ad, codeId=$codeId, adNativeReady=${adNativeLoader != null}",
            )

            // The total timeout starts before the init wait, so the skip button still appears if
            // init or loading stalls.
            startTimeoutJob()
            startWaitAdInitJob()
        }
    }


    /**
     * 启动超时任务
     */
    private fun startTimeoutJob() {
        // A second call while the job is still running is ignored. When the delay ends, the page
        // stays open; the user only gets a hint and the skip button.
        if (timeoutJob?.isActive == true) return
        timeoutJob = lifecycleScope.launch {
            delay(totalTimeout)
            AdLog.w(TAG, "total timeout reached, show skip button")
            Toast.makeText(this@SplashActivity, getString(R.string.ad_lib_skip_hint), Toast.LENGTH_SHORT).show()
            binding.btnOverTime.visibility = View.VISIBLE
        }
    }

    /**
     * 监听初始化
     */
    private fun startWaitAdInitJob() {
        if (waitAdInitJob?.isActive == true) return
        waitAdInitJob = lifecycleScope.launch {
            var waitedTime = 0L
            // Checks once per second, up to 6 times for the 6000 ms adTimeout; if init finishes at
            // 2.3 s, the 3 s check sees it. Loading is attempted even when init never succeeded.
            while (waitedTime < adTimeout && !AdManager.initSuccess) {
                delay(1000)
                waitedTime += 1000
            }
            AdLog.d(
                TAG,
                "wait sdk init finished, initSuccess=${AdManager.initSuccess}, waitedMs=$waitedTime",
            )
            loadSplashAd()
        }
    }

    /**
     * 加载开屏
     */
    private fun loadSplashAd() {
        // A blank codeId from the config ends the page instead of being sent to the SDK.
        if (codeId.isBlank()) {
            AdLog.w(TAG, "loadSplashAd aborted, empty codeId")
            toMain("empty_code_id")
            return
        }
        // The full screen size in pixels is requested as the image size, matching the match-parent
        // view the ad is later shown in.
        val width = AdUiUtils.getScreenWidthInPx(this)
        val height = AdUiUtils.getScreenHeightInPx(this)
        val adSlot = AdSlot.Builder()
            .setCodeId(codeId)
            .setImageAcceptedSize(width, height)
            .setMediationAdSlot(
                MediationAdSlot.Builder()
                    .setMuted(true)
                    .setExtraObject("show_adn_load_error_detail", true)
                    .build()
            )
            .build()

        AdLog.i(
            TAG,
            "loadSplashAd start, codeId=$codeId, size=${width}x${height}, timeout=$adTimeout",
        )
        // A load success alone does nothing here. The page moves on only after render success, or
        // it exits on either failure callback; adTimeout is passed as the load timeout.
        adNativeLoader?.loadSplashAd(
            adSlot,
            object : TTAdNative.CSJSplashAdListener {
                override fun onSplashLoadSuccess(ad: CSJSplashAd?) {
                    AdLog.i(TAG, "onSplashLoadSuccess, ad=${ad != null}")
                }

                override fun onSplashLoadFail(error: CSJAdError?) {
                    AdLog.w(
                        TAG,
                        "onSplashLoadFail, code=${error?.code}, msg=${error?.msg}",
                    )
                    toMain("load_fail")
                }

                override fun onSplashRenderSuccess(ad: CSJSplashAd?) {
                    // Stored before showing, so onDestroy can release the ad whatever happens
                    // next.
                    splashAd = ad
                    AdLog.i(TAG, "onSplashRenderSuccess, ad=${ad != null}")
                    showSplashAd(ad)
                }

                override fun onSplashRenderFail(ad: CSJSplashAd?, error: CSJAdError?) {
                    AdLog.w(
                        TAG,
                        "onSplashRenderFail, code=${error?.code}, msg=${error?.msg}",
                    )
                    toMain("render_fail")
                }
            },
            adTimeout
        )
    }

    /**
     * 渲染成功后，展示广告
     */
    private fun showSplashAd(ad: CSJSplashAd?) {
        // A render success that delivers a null ad exits the same way as a failure.
        if (ad == null) {
            AdLog.w(TAG, "showSplashAd aborted, ad is null")
            toMain("null_ad")
            return
        }

        // Only the close callback leaves the page; its type becomes part of the reason string, so
        // type 1 gives ad_close_1.
        ad.setSplashAdListener(object : CSJSplashAd.SplashAdListener {
            override fun onSplashAdShow(ad: CSJSplashAd?) {
                AdLog.i(TAG, "onSplashAdShow")
            }

            override fun onSplashAdClick(ad: CSJSplashAd?) {
                AdLog.i(TAG, "onSplashAdClick")
            }

            override fun onSplashAdClose(ad: CSJSplashAd?, type: Int) {
                AdLog.i(TAG, "onSplashAdClose, code=$type")
                toMain("ad_close_$type")
            }
        })

        val splashView = ad.splashView
        // A view can have only one parent, and addView throws if it already has one, so the ad
        // view is detached first and then sized to fill the container.
        AdUiUtils.removeFromParent(splashView)
        splashView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        // Clearing the container first keeps at most one ad view in it.
        binding.lyAdContainer.removeAllViews()
        binding.lyAdContainer.addView(splashView)
        AdLog.i(TAG, "splash ad attached to container")
    }


    /**
     * 跳转到主页
     */
    private fun toMain(reason: String) {
        // jumped makes the exit run at most once. The config checks, the load, render and close
        // callbacks and the skip button can all call this, and only the first call goes through.
        if (jumped) return
        jumped = true
        AdLog.i(TAG, "toMain, reason=$reason")

        // Cancelling both jobs stops the skip button from appearing later and stops a pending load
        // after the page has already left.
        timeoutJob?.cancel()
        waitAdInitJob?.cancel()
        // When opensMain is false, the page only finishes, which returns to the activity beneath
        // it.
        if (!opensMain) {
            finish()
            return
        }

        val mainClass = AdManager.mainActivityClass
        val intent = if (mainClass != null) {
            Intent(this, mainClass).apply {
                // CLEAR_TOP with SINGLE_TOP reuses a main activity already in the task and clears
                // the activities above it, instead of stacking a new instance.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
        } else {
            // Without a main class, the page logs this error and finishes without starting
            // anything.
            AdLog.e(TAG, "AdManager.mainActivityClass 未设置，请在 Application.onCreate() 中赋值")
            null
        }

        intent?.let { startActivity(it) }
        finish()
    }

    companion object {
        private const val TAG = "SplashActivity"
    }
}
