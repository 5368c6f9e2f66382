package com.melvalia.adlib.net

/**
 * The config server's reply: a code, a message and a body holding the data, plain or encoded.
 */
data class Response<T>(
    val code: Int,
    val message: String,
    val requestTime: Long,
    val body: AppBody<T>?,
    val processingTime: Long
)

data class AppBody<T>(
    val encType: String,
    val data: T?,
    val encData: String
)

/**
 * A blank reply parses to code 0 and does not count.
 */
fun Response<*>?.successWithData(): Boolean = this != null && code == 200 && body?.data != null
