/*
 * Keeps the cloud ad entries between runs. save writes each AdCloudInfo as a JSON object into one
 * array string, replacing whatever was stored before. load parses that string back through
 * AdCloudApi's toTypedAdInfo, so stored entries are read the same way as fetched ones. Both go
 * through AdPreferences.prefs and share its file.
 */
package com.melvalia.adlib

import android.content.Context
import com.google.gson.JsonParser
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Keeps the last cloud ad settings as JSON in the ad library's private prefs (AdPreferences' file).
 */
object AdCloudConfigStore {
    /**
     * The one key that holds the whole array, so each save overwrites earlier entries rather than
     * merging with them.
     */
    private const val KEY_CLOUD_AD_INFOS = "cloud_ad_infos"

    @Throws(JSONException::class)
    fun save(context: Context, infos: List<AdCloudInfo>) {
        val array = JSONArray()
        infos.forEach { info ->
            array.put(
                JSONObject()
                    .put("id", info.id)
                    .put("key", info.key)
                    .put("name", info.name)
                    .put("psign", info.psign)
                    .put("show", info.show)
                    .put("freeTime", info.freeTime)
                    .put("rewardDuration", info.rewardDuration)
                    .put("adType", info.adType)
                    .put("maxShowCount", info.maxShowCount)
                    .put("preloadInterval", info.preloadInterval)
                    .put("showInterval", info.showInterval)
                    .put("codeId", info.codeId)
                    .put("description", info.description)
            )
        }
        // apply updates the in-memory prefs at once, so a later load in this process sees the new
        // string before the disk write finishes.
        AdPreferences.prefs(context)
            .edit()
            .putString(KEY_CLOUD_AD_INFOS, array.toString())
            .apply()
    }

    /**
     * Empty when nothing readable is stored; entries are read as the cloud fetch reads them.
     */
    fun load(context: Context): List<AdCloudInfo> {
        val json = AdPreferences.prefs(context)
            .getString(KEY_CLOUD_AD_INFOS, null) ?: return emptyList()
        // A parse failure, such as a stored value that is not an array or an element that is not
        // an object, is logged and yields an empty list. Elements that toTypedAdInfo maps to null
        // are dropped.
        return runCatching {
            JsonParser.parseString(json).asJsonArray.mapNotNull { item ->
                with(AdCloudApi) { item.asJsonObject.toTypedAdInfo() }
            }
        }.onFailure { e ->
            AdLog.w("AdManager", "读取本地广告配置失败: ${e.message}")
        }.getOrDefault(emptyList())
    }
}
