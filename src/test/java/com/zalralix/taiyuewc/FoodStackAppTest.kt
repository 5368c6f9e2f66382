/*
 * Tests the app's startup wiring and the resume splash. Before any test code runs, AdManager
 * already holds MainActivity as its main class and init has completed without success, since
 * consent is missing. Returning MainActivity from the background starts ResumeSplashActivity,
 * whose close finishes back without starting main. A second return within the show interval starts
 * nothing.
 */
package com.zalralix.taiyuewc

import android.widget.FrameLayout
import com.melvalia.adlib.AdManager
import com.melvalia.adlib.R
import com.melvalia.adlib.TestAds.findText
import com.melvalia.adlib.TestAds.startAds
import com.melvalia.adlib.TestAds.waitFor
import com.melvalia.adlib.view.ResumeSplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FoodStackAppTest {
    @Test
    fun startSetsTheMainActivityAndHoldsTheAdsBehindConsent() {
        assertEquals(MainActivity::class.java, AdManager.mainActivityClass)
        assertTrue(AdManager.initCompleted)
        assertFalse(AdManager.initSuccess)
        startAds()
        assertTrue(AdManager.initSuccess)
    }

    @Test
    fun backFromBackgroundShowsTheResumeSplashOncePerInterval() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        startAds()
        // Stopping and restarting main counts as a return from the background, which starts the
        // resume splash.
        main.pause().stop()
        main.start()
        val started = shadowOf(main.get()).nextStartedActivity
        assertEquals(ResumeSplashActivity::class.java.name, started.component!!.className)

        val resume = Robolectric.buildActivity(ResumeSplashActivity::class.java, started).setup()
        val container = resume.get().findViewById<FrameLayout>(R.id.ly_ad_container)
        waitFor { container.childCount == 1 }
        container.findText("关闭")!!.performClick()
        assertTrue(resume.get().isFinishing)
        assertNull(shadowOf(resume.get()).nextStartedActivity)
        resume.pause().stop().destroy()

        // A second trip through the background right after the first show falls inside the resume
        // splash's show interval, so nothing is started.
        main.resume().pause().stop()
        main.start()
        assertNull(shadowOf(main.get()).nextStartedActivity)
    }
}
