/*
 * Holds a global ad switch, off by default, plus a code id and name.
 */
package com.melvalia.adlib

data class GlobalAdConfig(
    val show: Boolean = false,
    val codeId: String = "",
    val name: String = ""
)
