package com.velvovik

import com.velvovik.internal.services.Sdk
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Run by the build without the Tenjin stand-in on the class path. */
@RunWith(RobolectricTestRunner::class)
class TenjinAbsentTest {
    @Test
    fun missingSdkTurnsTheServiceOff() {
        startSdk()
        listened("com.a.absent").first.applyRemoteConfig(config("{}", "{\"tenjin_key\":\"K\"}"))
        assertNull(Sdk.tenjin)
    }
}
