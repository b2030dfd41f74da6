/*
 * Checks which opt calls reach TenjinSDK for each consent status and tenjin_opt_out_list value. It
 * reads the calls list that TenjinSDK records, and also checks the other calls that the config
 * triggers.
 */
package com.velvovik

import com.velvovik.internal.services.Sdk
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TenjinTest {

    /** The stand-in's calls, read by reflection as the library reaches it. */
    @Suppress("UNCHECKED_CAST")
    private fun calls(): MutableList<String> =
        Class.forName("com.tenjin.android.TenjinSDK").getField("calls").get(null) as MutableList<String>

    @Test
    fun consentBranchesReachTheSdk() {
        startSdk()
        val adapter = listened("com.a.tenjin").first
        val seen = ArrayList<String>()
        // Clears the recorded calls, applies a config with a key, consent on and an optional
        // opt-out list, then returns only the opt calls.
        fun apply(list: String?): String {
            calls().clear()
            val optOut = if (list == null) "" else ",\"tenjin_opt_out_list\":\"$list\""
            adapter.applyRemoteConfig(config("{}", "{\"tenjin_key\":\"K\",\"tenjin_set_consent\":1$optOut}")
                .put("abTest", "A-3"))
            return calls().filter { it.startsWith("opt") }.joinToString()
        }

        // The expected opt calls are: status 0 opts in; status 1 with no list opts out of three
        // parameters; none opts in; all opts out fully.
        seen.add(apply(null))
        Sdk.consent.status = 1
        seen.add(apply(null))
        seen.add(apply("none"))
        seen.add(apply("all"))
        seen.add(apply("imei,limit_ad_tracking"))
        assertEquals(listOf("optIn()", "optOutParams([advertising_id, limit_ad_tracking, imei])", "optIn()", "optOut()",
            "optOutParams([imei, limit_ad_tracking])"), seen)
        // Only the last apply's calls remain; abTest A-3 is expected to give subversion 3, then
        // caching off, then connect.
        assertEquals(listOf("appendAppSubversion(3)", "setCacheEventSetting(false)", "connect()"),
            calls().filter { !it.startsWith("opt") && !it.startsWith("get") })
    }
}
