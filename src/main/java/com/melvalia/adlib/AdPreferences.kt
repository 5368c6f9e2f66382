/*
 * Stores three Long values in one private SharedPreferences file, one key each. Every getter
 * returns 0 when its key was never written. Every setter uses apply, which updates the in-memory
 * copy at once and writes to disk in the background.
 */
package com.melvalia.adlib

import android.content.Context
import android.content.SharedPreferences

object AdPreferences {
    private const val PREFS_NAME = "ad_lib_prefs"
    private const val KEY_SUPPORT_REWARD_EXPIRE_AT = "support_reward_expire_at"
    private const val KEY_TEMPORARY_AD_FREE_EXPIRE_AT = "temporary_ad_free_expire_at"
    private const val KEY_RESUME_SPLASH_SHOWN_AT = "resume_splash_shown_at"

    /**
     * Each call looks the file up by name again; within a process the platform returns the same
     * instance for the same name.
     */
    internal fun prefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun getSupportRewardExpireAt(context: Context): Long = prefs(context).getLong(KEY_SUPPORT_REWARD_EXPIRE_AT, 0L)

    fun setSupportRewardExpireAt(context: Context, value: Long) {
        prefs(context).edit().putLong(KEY_SUPPORT_REWARD_EXPIRE_AT, value).apply()
    }

    fun getTemporaryAdFreeExpireAt(context: Context): Long = prefs(context).getLong(KEY_TEMPORARY_AD_FREE_EXPIRE_AT, 0L)

    fun setTemporaryAdFreeExpireAt(context: Context, value: Long) {
        prefs(context).edit().putLong(KEY_TEMPORARY_AD_FREE_EXPIRE_AT, value).apply()
    }

    fun getResumeSplashShownAt(context: Context): Long = prefs(context).getLong(KEY_RESUME_SPLASH_SHOWN_AT, 0L)

    fun setResumeSplashShownAt(context: Context, value: Long) {
        prefs(context).edit().putLong(KEY_RESUME_SPLASH_SHOWN_AT, value).apply()
    }
}
