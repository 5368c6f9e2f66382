/*
 * Forwards each level to the matching android.util.Log call with the same tag and message; e also
 * passes on an optional throwable.
 */
package com.melvalia.adlib

import android.util.Log

/**
 * The ad library's log, handed on to android.util.Log.
 */
object AdLog {
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun i(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun w(tag: String, message: String) {
        Log.w(tag, message)
    }

    fun e(tag: String, message: String, throwable: Throwable? = null) {
        Log.e(tag, message, throwable)
    }
}
