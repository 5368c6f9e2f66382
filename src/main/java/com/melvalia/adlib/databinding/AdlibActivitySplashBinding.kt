package com.melvalia.adlib.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import com.melvalia.adlib.R

/**
 * The binding of adlib_activity_splash.xml, written by hand in the shape that view binding
 * generates, since no Gradle build makes it here.
 */
class AdlibActivitySplashBinding private constructor(
    val root: FrameLayout,
    val btnOverTime: Button,
    val lyAdContainer: FrameLayout,
    val splashView: ImageView
) {
    companion object {
        fun inflate(inflater: LayoutInflater): AdlibActivitySplashBinding {
            val root = inflater.inflate(R.layout.adlib_activity_splash, null, false) as FrameLayout
            return AdlibActivitySplashBinding(
                root,
                root.findViewById(R.id.btn_over_time),
                root.findViewById(R.id.ly_ad_container),
                root.findViewById(R.id.splash_view)
            )
        }
    }
}
