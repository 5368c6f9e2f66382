/*
 * Tests how the ad settings come together. A served payload is fetched, stored by
 * AdCloudConfigStore and laid over the resource defaults. AdCloudApi.parsePayload reads loosely
 * typed JSON, encoded bodies go through CryptoLib, and AdConfigProvider resolves older keys and
 * unset values. An unreachable URL makes the fetch fail, which shows when stored or resource
 * settings are used instead.
 */
package com.melvalia.adlib

import com.melvalia.adlib.TestAds.payload
import com.melvalia.adlib.TestAds.serve
import com.melvalia.adlib.TestAds.startAds
import com.melvalia.adlib.TestAds.url
import com.melvalia.adlib.net.successWithData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class AdSettingsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun cloudSettingsAreFetchedStoredLaidOverResourcesAndKeptOffline() {
        val server = serve(TestAds.SERVED_PAYLOAD)
        startAds(url(server))
        // Stopping the server here means the later startAds can only get these values from the
        // store.
        server.stop(0)
        val cloud = AdManager.setting!!
        assertEquals("5000002", cloud.globalAd.codeId)
        assertEquals("200000001", cloud.splashAd.codeId)
        assertEquals(60000L, cloud.resumeSplashAd.showInterval)
        assertEquals(120000L, cloud.ledgerInterstitialAd.showInterval)
        assertEquals(600000L, cloud.supportRewardAd.rewardDuration)
        assertFalse(cloud.ledgerFeedAd.show)
        // kept from the resources where the cloud entry has no value
        assertEquals(60000L, cloud.ledgerFeedAd.preloadInterval)
        assertEquals(6, AdCloudConfigStore.load(app).size)

        // This fetch fails, yet the settings equal the cloud ones and init still counts as a
        // success, because the stored entries take the place of the fetch.
        startAds(url(server))
        assertEquals(cloud, AdManager.setting)
        assertTrue(AdManager.initSuccess)
    }

    @Test
    fun offlineWithNothingStoredUsesTheResourceSettings() {
        // The default URL is unreachable and nothing is stored, so every value checked here is a
        // resource default.
        startAds()
        val setting = AdManager.setting!!
        assertEquals("5000001", setting.globalAd.codeId)
        assertEquals(30000L, setting.resumeSplashAd.showInterval)
        assertEquals(1800000L, setting.supportRewardAd.rewardDuration)
        assertTrue(setting.ledgerFeedAd.show)
    }

    @Test
    fun payloadFieldsAreParsedLeniently() {
        // Worked case: " YES " trims to true, "3000" parses to 3000, 2.7 truncates to 2, true
        // reads as 1, and 42 becomes "42". "1.5" gives 0, and a missing adType keeps "default".
        // The non-object 7 is dropped, so single() succeeds.
        val info = AdCloudApi.parsePayload(
            """{"code":"200","body":{"data":[{"key":"splash","show":" YES ","showInterval":"3000",
               "maxShowCount":2.7,"freeTime":true,"codeId":42,"rewardDuration":"1.5"}, 7]}}"""
        )!!.body!!.data!!.single()
        assertTrue(info.show)
        assertEquals(3000L, info.showInterval)
        assertEquals(2, info.maxShowCount)
        assertEquals(1L, info.freeTime)
        assertEquals("42", info.codeId)
        assertEquals(0L, info.rewardDuration)
        assertEquals("default", info.adType)

        // A top-level array and malformed JSON give null. {} parses to a Response whose blank code
        // fails successWithData, and code 500 fails it too.
        assertNull(AdCloudApi.parsePayload("[1, 2]"))
        assertNull(AdCloudApi.parsePayload("{not json"))
        assertFalse(AdCloudApi.parsePayload("{}").successWithData())
        assertFalse(AdCloudApi.parsePayload("""{"code":500,"body":{"data":[]}}""").successWithData())
    }

    @Test
    fun encodedBodyIsDecodedAndAnUnknownEncodingGivesNoData() {
        val encoded = Base64.getEncoder().encodeToString("""{"key":"global","show":1,"codeId":"9"}""".toByteArray())
        val decoded = AdCloudApi.parsePayload("""{"code":200,"body":{"encType":"base64","encData":"$encoded"}}""")
        assertTrue(decoded.successWithData())
        assertEquals("9", decoded!!.body!!.data!!.single().codeId)

        // An unsupported encType leaves data null instead of throwing out of parsePayload.
        val unknown = AdCloudApi.parsePayload("""{"code":200,"body":{"encType":"aes","encData":"$encoded"}}""")
        assertNull(unknown!!.body!!.data)
        assertFalse(unknown.successWithData())
    }

    @Test
    fun olderKeysStandInForAbsentCurrentOnesAndUnsetNumbersKeepTheResourceValues() {
        val infos = AdCloudApi.parsePayload(
            payload(
                """{"key":"splash","show":false,"codeId":"s1"}""",
                """{"key":"support_reward","show":true,"codeId":"","rewardDuration":0,"showInterval":-5}""",
                """{"key":"KEY_AD_SETTING_LEDGER_INTERSTITIAL","show":true,"showInterval":0}""",
                """{"key":"ledger_interstitial","show":true,"showInterval":5}"""
            )
        )!!.body!!.data!!
        // "splash" and "support_reward" stand in for their absent current keys, taking their show
        // flag and codeId. The empty codeId and the zero rewardDuration keep resource values, and
        // -5 ends as 0. The interstitial's current key is present, so the older entry's 5 is
        // ignored and the current entry's 0 keeps the resource 60000.
        AdConfigProvider.setUp(app, infos)
        val setting = AdConfigProvider.load(app)
        assertFalse(setting.splashAd.show)
        assertEquals("s1", setting.splashAd.codeId)
        assertTrue(setting.supportRewardAd.show)
        assertEquals("100000004", setting.supportRewardAd.codeId)
        assertEquals(1800000L, setting.supportRewardAd.rewardDuration)
        assertEquals(0L, setting.supportRewardAd.showInterval)
        assertEquals(60000L, setting.ledgerInterstitialAd.showInterval)
        assertEquals("support_reward", setting.supportRewardAd.type)
    }
}
