package com.melvalia.adlib.view

import com.melvalia.adlib.AdSettings

/**
 * The splash page for the resume-splash placement: it finishes back to the screen that the user
 * left instead of starting the main activity.
 */
class ResumeSplashActivity : SplashActivity() {
    override fun placement(setting: AdSettings) = setting.resumeSplashAd

    override val opensMain = false
}
