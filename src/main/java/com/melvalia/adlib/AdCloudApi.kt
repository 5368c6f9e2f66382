/*
 * Fetches the ad configuration list over HTTP and turns the JSON reply into typed AdCloudInfo
 * records. loadAdInfos drives the flow: request performs the GET and hands the text to
 * parsePayload, which builds a Response and fills body.data from a plain JSON array or, when that
 * is absent, by decrypting encData through CryptoLib. Every field is read through lenient
 * converters that fall back to defaults instead of throwing, so malformed values become zeros,
 * empty strings or false. Network and parse failures are logged and surface as null rather than as
 * exceptions.
 */
package com.melvalia.adlib

import com.melvalia.adlib.net.AppBody
import com.melvalia.adlib.net.CryptoLib
import com.melvalia.adlib.net.Response
import com.melvalia.adlib.net.successWithData
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

object AdCloudApi {
    
    private const val CONFIG_URL = "https://ads-config.example/cloud/app/com.example.app/360/appAdg.json"
    
    /**
     * Both limits are in milliseconds and apply separately, so a stalled request can take about 20
     * seconds before it fails.
     */
    private const val CONNECT_TIMEOUT_MS = 10_000
    private const val READ_TIMEOUT_MS = 10_000

    /**
     * 获取广告配置列表
     * 
     * @return 解析后的广告配置列表，失败时返回 null
     */
    fun loadAdInfos(): List<AdCloudInfo>? {
        AdLog.i("AdManager", "========== 开始获取广告配置 ==========")
        // A JVM system property, when set, overrides the built-in endpoint; otherwise CONFIG_URL
        // is used.
        val fullUrl = System.getProperty("adlib.config.url") ?: CONFIG_URL
        AdLog.i("AdManager", "url: $fullUrl")
        
        // request catches every failure, so this call does not throw; after a network error both
        // raw and parsed are null.
        val result = request(fullUrl)
        AdLog.i("AdManager", "响应结果: ${result.raw}")
        
        // Code and message are only logged when the payload parsed; the success check below
        // decides what is returned.
        if (result.parsed != null) {
            AdLog.i("AdManager", "响应码: ${result.parsed.code}")
            AdLog.i("AdManager", "响应消息: ${result.parsed.message}")
        }
        
        if (result.parsed.successWithData()) {
            // If body or data is null here, an empty list is returned rather than null.
            val rawData = result.parsed?.body?.data ?: emptyList()
            
            AdLog.i("AdManager", "响应体数量: ${rawData.size}")
            AdLog.i("AdManager", "========== 获取广告配置成功 ==========")
            
            // 打印所有广告配置的核心属性
            rawData.forEachIndexed { index, adInfo ->
                AdLog.i("AdManager", "广告配置 ${index + 1}: " +
                        "id=${adInfo.id}, " +
                        "key=${adInfo.key}, " +
                        "name=${adInfo.name}, " +
                        "show=${adInfo.show}, " +
                        "adType=${adInfo.adType}, " +
                        "codeId=${adInfo.codeId}, " +
                        "maxShowCount=${adInfo.maxShowCount}, " +
                        "showInterval=${adInfo.showInterval}, " +
                        "preloadInterval=${adInfo.preloadInterval}, " +
                        "rewardDuration=${adInfo.rewardDuration}, " +
                        "description=${adInfo.description}")
            }
            
            AdLog.i("AdManager", "=========================================")
            return rawData
        } else {
            AdLog.e("AdManager", "获取广告配置失败")
            AdLog.i("AdManager", "========== 获取广告配置失败 ==========")
            return null
        }
    }

    /**
     * Pairs the response text, kept for logging, with its parsed form; both are null when the
     * connection or the read failed.
     */
    private data class RequestResult(
        val raw: String?,
        val parsed: Response<List<AdCloudInfo>>?
    )

    /**
     * Runs a blocking GET, reads the body from the success or the error stream and parses it; any
     * exception is logged and turned into an all-null result.
     */
    private fun request(fullUrl: String): RequestResult {
        return runCatching {
            val conn = URL(fullUrl).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout = READ_TIMEOUT_MS
            conn.setRequestProperty("Cache-Control", "no-store")
            conn.setRequestProperty("Accept", "application/json")
            try {
                val code = conn.responseCode
                // Non-2xx replies are still read so the server's error JSON can be parsed;
                // errorStream may be null, which orEmpty then turns into an empty string.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                val text = stream?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText).orEmpty()
                // A blank body is swapped for an empty object, so it parses into a Response with
                // code 0, an empty message and a null body instead of failing.
                parseResponse(text.ifBlank { "{}" })
            } finally {
                // Disconnect runs in finally so the connection is released even when reading the
                // stream throws.
                conn.disconnect()
            }
        }.getOrElse { e ->
            AdLog.e("AdManager", "请求广告配置失败: ${e.message}", e)
            RequestResult(raw = null, parsed = null)
        }
    }

    private fun parseResponse(raw: String): RequestResult {
        return RequestResult(raw = raw, parsed = parsePayload(raw))
    }

    /**
     * Returns null when the root is not a JSON object or when building the Response throws. A
     * plain data array takes precedence; only when it is missing or not an array is encData
     * decrypted, and encData is kept in AppBody either way.
     */
    fun parsePayload(raw: String): Response<List<AdCloudInfo>>? {
        return runCatching {
            // This return leaves parsePayload itself because runCatching is inline, so a top-level
            // array such as [] gives null.
            val root = JsonParser.parseString(raw).asJsonObjectOrNull() ?: return null
            Response(
                code = root.get("code").asIntSafe(0),
                message = root.get("message").asStringSafe(),
                requestTime = root.get("requestTime").asLongSafe(0L),
                body = root.getAsJsonObjectOrNull("body")?.let { body ->
                    AppBody(
                        encType = body.get("encType").asStringSafe(),
                        data = body.getAsJsonArrayOrNull("data")?.let { arr ->
                            arr.mapNotNull { it.asJsonObjectOrNull()?.toTypedAdInfo() }
                        } ?: decryptDataOrNull(body.get("encType").asStringSafe(), body.get("encData").asStringSafe())?.let { decrypted ->
                            decrypted.mapNotNull { it.asJsonObjectOrNull()?.toTypedAdInfo() }
                        },
                        encData = body.get("encData").asStringSafe()
                    )
                },
                processingTime = root.get("processingTime").asLongSafe(0L)
            )
        }.onFailure { e ->
            AdLog.w("AdManager", "解析广告配置响应失败: ${e.message}")
        }.getOrNull()
    }

    /**
     * Yields null when either input is blank, when decryption throws or returns blank text, or
     * when the plaintext is not valid JSON.
     */
    private fun decryptDataOrNull(encType: String, encData: String): JsonArray? {
        if (encType.isBlank() || encData.isBlank()) return null
        val decryptedText = runCatching {
            CryptoLib.decryptData(encType, encData)
        }.onFailure { e ->
            AdLog.w("AdManager", "广告配置解密失败: ${e.message}")
        }.getOrNull()?.ifBlank { null } ?: return null

        return runCatching {
            val e = JsonParser.parseString(decryptedText)
            when {
                e.isJsonArray -> e.asJsonArray
                // A single decrypted object is wrapped as a one-element array so both shapes feed
                // the same mapping; a primitive yields null.
                e.isJsonObject -> JsonArray().apply { add(e.asJsonObject) }
                else -> null
            }
        }.onFailure { e ->
            AdLog.w("AdManager", "广告配置解密后 JSON 解析失败: ${e.message}")
        }.getOrNull()
    }

    /**
     * Each missing or wrongly typed field falls back to its converter default, and adType becomes
     * "default" when absent; as built here the result is never null.
     */
    internal fun JsonObject.toTypedAdInfo(): AdCloudInfo? {
        return AdCloudInfo(
            id = get("id").asStringSafe(),
            key = get("key").asStringSafe(),
            name = get("name").asStringSafe(),
            psign = get("psign").asStringSafe(),
            show = get("show").asBooleanSafe(),
            freeTime = get("freeTime").asLongSafe(),
            rewardDuration = get("rewardDuration").asLongSafe(),
            adType = get("adType").asStringSafe("default"),
            maxShowCount = get("maxShowCount").asIntSafe(),
            preloadInterval = get("preloadInterval").asLongSafe(),
            showInterval = get("showInterval").asLongSafe(),
            codeId = get("codeId").asStringSafe(),
            description = get("description").asStringSafe()
        )
    }

    private fun JsonElement?.asJsonObjectOrNull(): JsonObject? {
        // Accepts a null receiver, so callers can chain it on get(name) for keys that may be
        // absent.
        return if (this != null && isJsonObject) asJsonObject else null
    }

    private fun JsonObject.getAsJsonObjectOrNull(name: String): JsonObject? {
        return get(name).asJsonObjectOrNull()
    }

    /**
     * Returns null for a missing key, a JSON null or any value that is not an array.
     */
    private fun JsonObject.getAsJsonArrayOrNull(name: String): JsonArray? {
        val element = get(name)
        return if (element != null && element.isJsonArray) element.asJsonArray else null
    }

    // 非基本类型的元素返回 null
    private fun JsonElement?.asPrimitiveOrNull(): JsonPrimitive? {
        return this?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive
    }

    // 字符串原样返回，数字和布尔值转为文本
    private fun JsonElement?.asStringSafe(default: String = ""): String {
        // Objects, arrays, JSON null and missing keys all give the default; the number 5 becomes
        // "5" and true becomes "true".
        val primitive = asPrimitiveOrNull() ?: return default
        return when {
            primitive.isString -> primitive.asString
            primitive.isNumber || primitive.isBoolean -> primitive.toString()
            else -> default
        }
    }

    // 宽松转换：数字、数字字符串、布尔值（1/0），失败时返回默认值
    private fun JsonElement?.asIntSafe(default: Int = 0): Int {
        val primitive = asPrimitiveOrNull() ?: return default
        return runCatching {
            when {
                primitive.isNumber -> primitive.asInt
                // Strings are parsed strictly, so "12" gives 12 while "12.5" or "abc" gives the
                // default; true maps to 1 and false to 0.
                primitive.isString -> primitive.asString.toIntOrNull() ?: default
                primitive.isBoolean -> if (primitive.asBoolean) 1 else 0
                else -> default
            }
        }.getOrDefault(default)
    }

    // 宽松转换：数字、数字字符串、布尔值（1/0），失败时返回默认值
    private fun JsonElement?.asLongSafe(default: Long = 0L): Long {
        val primitive = asPrimitiveOrNull() ?: return default
        return runCatching {
            when {
                // Mirrors asIntSafe for Long; a string such as "1700000000000" parses here but
                // would fall back to the default in asIntSafe because it exceeds the Int range.
                primitive.isNumber -> primitive.asLong
                primitive.isString -> primitive.asString.toLongOrNull() ?: default
                primitive.isBoolean -> if (primitive.asBoolean) 1L else 0L
                else -> default
            }
        }.getOrDefault(default)
    }

    // 宽松转换：布尔值、非零数字、常见的是/否字符串，无法识别时返回默认值
    private fun JsonElement?.asBooleanSafe(default: Boolean = false): Boolean {
        val primitive = asPrimitiveOrNull() ?: return default
        return runCatching {
            when {
                primitive.isBoolean -> primitive.asBoolean
                // Numbers are truncated to Int before the comparison, so 0.5 counts as false and 2
                // as true.
                primitive.isNumber -> primitive.asInt != 0
                // Trimming and Locale.ROOT lowercasing make " YES " match true whatever the device
                // locale; any other text gives the default.
                primitive.isString -> when (primitive.asString.trim().lowercase(Locale.ROOT)) {
                    "1", "y", "on", "yes", "true" -> true
                    "0", "n", "no", "off", "false" -> false
                    else -> default
                }
                else -> default
            }
        }.getOrDefault(default)
    }
}
