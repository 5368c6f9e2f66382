package com.melvalia.adlib

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration

/** Test helpers: the ads started as a user who agreed starts them, the config server, taps. */
object TestAds {
    /** A closed port on this machine: the fetch fails as offline. */
    const val OFFLINE = "http://127.0.0.1:1/appAdg.json"
    val SERVED_PAYLOAD: String = File("stubs/server/appAdg.json").readText()

    /** Runs the main looper [ms] on, with real time for the IO thread in between. */
    fun idle(ms: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        Thread.sleep(5)
    }

    fun waitFor(stepMs: Long = 100, condition: () -> Boolean) {
        repeat(2000) {
            if (condition()) return
            idle(stepMs)
        }
        throw AssertionError("condition not met")
    }

    /** Clears the settings that an earlier test left in the process, as a new process has none. */
    fun clearSettings() {
        AdManager::class.java.getDeclaredField("setting").apply { isAccessible = true }.set(AdManager, null)
    }

    /** Gives consent and runs AdManager.init against [configUrl] until it completes. */
    fun startAds(configUrl: String = OFFLINE) {
        val app = RuntimeEnvironment.getApplication()
        System.setProperty("adlib.config.url", configUrl)
        AdManager.consentProvider!!.setConsent(app, true)
        AdManager.init(app, AdManager.consentProvider)
        waitFor(0) { AdManager.initCompleted }
        AdManager.ledgerInterstitialLastShownAt = 0L
    }

    /** Serves [payload] as the config server does, and starts the ads against it. */
    fun startAdsWith(payload: String) {
        val server = serve(payload)
        try {
            startAds(url(server))
        } finally {
            server.stop(0)
        }
    }

    fun serve(payload: String): HttpServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/appAdg.json") { exchange ->
            val bytes = payload.toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        return server
    }

    fun url(server: HttpServer) = "http://127.0.0.1:${server.address.port}/appAdg.json"

    /** A payload with the given entries as its data. */
    fun payload(vararg entries: String) = """{"code":200,"body":{"data":[${entries.joinToString(",")}]}}"""

    fun View.findText(text: String): TextView? = when (this) {
        is TextView -> takeIf { it.text.toString() == text }
        is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findText(text) }
        else -> null
    }

    fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    fun clickInDialog(text: String) {
        latestDialog()!!.window!!.decorView.findText(text)!!.performClick()
        idle()
    }
}
