/*
 * Defines the contract for reading and recording the user's ad consent through a Context.
 */
package com.melvalia.adlib

import android.content.Context

interface AdConsentProvider {
    fun hasConsent(context: Context): Boolean
    fun setConsent(context: Context, granted: Boolean)
}
