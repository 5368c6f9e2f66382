package com.melvalia.adlib

/**
 * One entry of the cloud ad settings, matched to a placement by key.
 */
data class AdCloudInfo(
    val id: String = "",
    val key: String = "",
    val name: String = "",
    val psign: String = "",
    val show: Boolean = false,
    val freeTime: Long = 0L,
    val rewardDuration: Long = 0L,
    val adType: String = "default",
    val maxShowCount: Int = 0,
    val preloadInterval: Long = 0L,
    val showInterval: Long = 0L,
    val codeId: String = "",
    val description: String = ""
)
