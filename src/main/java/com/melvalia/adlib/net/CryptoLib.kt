/*
 * Turns an encType and encData pair into text: only "base64" is decoded, trimmed and read as
 * UTF-8, and any other type throws IllegalArgumentException.
 */
package com.melvalia.adlib.net

import java.util.Base64

/**
 * Decodes the config protocol's body encoding.
 */
object CryptoLib {
    fun decryptData(encType: String, encData: String): String {
        return when (encType) {
            "base64" -> String(Base64.getDecoder().decode(encData.trim()), Charsets.UTF_8)
            else -> throw IllegalArgumentException("unsupported encType: $encType")
        }
    }
}
