/*
 * Reads screen size from the context's resource display metrics and offers small view and
 * device-id helpers.
 */
package com.melvalia.adlib

import android.content.Context
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup

internal object AdUiUtils {
    fun getScreenWidthInPx(context: Context): Int = displayMetrics(context).widthPixels

    fun getScreenHeightInPx(context: Context): Int = displayMetrics(context).heightPixels

    fun getScreenWidthDp(context: Context): Float {
        val metrics = displayMetrics(context)
        // Pixels divided by density: for example, 1080 px at density 3.0 gives 360 dp.
        return metrics.widthPixels / metrics.density
    }

    fun removeFromParent(view: View?) {
        (view?.parent as? ViewGroup)?.removeView(view)
    }

    /**
     * Returns the same fallback string for a null context and for a null secure-setting lookup.
     */
    fun deviceId(context: Context?): String {
        if (context == null) {
            return "unknown_device"
        }
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?: "unknown_device"
    }

    private fun displayMetrics(context: Context): DisplayMetrics {
        return context.resources.displayMetrics
    }
}
