package com.melvalia.adlib

/**
 * Only type and name are required; every other field defaults off, with show false.
 */
data class AdPlacementConfig(
    val type: String,
    val name: String,
    val show: Boolean = false,
    val codeId: String = "",
    val rewardDuration: Long = 0L,
    val maxShowCount: Int = 0,
    val preloadInterval: Long = 0L,
    val showInterval: Long = 0L
)
