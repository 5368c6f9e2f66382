package com.zalralix.taiyuewc

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.melvalia.adlib.AdManager
import com.zalralix.taiyuewc.bridge.GameJsBridge

/**
 * The game screen: the game page in a WebView, with GameJsBridge as window.AndroidBridge.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var webView: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(GameJsBridge(this, webView), "AndroidBridge")
        setContentView(webView)
        webView.loadUrl("file:///android_asset/index.html")
        AdManager.requestPermissionIfNecessary(this)
    }

    /**
     * Runs the script in the page, on the UI thread.
     */
    fun callJs(script: String) {
        runOnUiThread { webView.evaluateJavascript(script, null) }
    }
}
