/*
 * Checks the scripts sent to a Robolectric WebView and the filtering of their results by JSON
 * type.
 */
package com.velvovik

import android.webkit.WebView
import com.iab.omid.library.vungle.utils.i
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewScriptsTest {
    @Test
    fun scriptsReachTheWebViewAndResultsTheCallback() {
        val webView = WebView(RuntimeEnvironment.getApplication())
        val scripts = i()
        scripts.a(webView, "start()")
        assertEquals("start()", shadowOf(webView).lastEvaluatedJavascript)
        // The first call is expected to hand the WebView no callback.
        assertNull(shadowOf(webView).lastEvaluatedJavascriptCallback)

        val heard = ArrayList<String?>()
        scripts.a(webView, "count()", setOf("number")) { result, type -> heard.add("$type:$result") }
        assertEquals("count()", shadowOf(webView).lastEvaluatedJavascript)
        // The callback is fired by hand: 42 is a number and passes, while quoted text falls
        // outside the set and is heard as null:null.
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("42")
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("\"text\"")
        assertEquals(listOf("number:42", "null:null"), heard)
    }
}
