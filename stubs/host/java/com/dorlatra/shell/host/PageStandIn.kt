/*
 * Stand-in for the school portal's page in the WebView: it calls the object that the app added as
 * `Android`, as the page's JavaScript would, and reads back what the app hands to the page (the
 * scripts the bridge evaluates, `window[callback](JSON.parse("..."))`). Robolectric's WebView runs
 * no JavaScript, so this is the page's part.
 */
package com.dorlatra.shell.host

import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.Shadows.shadowOf

class PageStandIn(private val webView: WebView) {
    data class Callback(val name: String, val payload: JSONObject)

    val bridge: Any
        get() = shadowOf(webView).getJavascriptInterface("Android")
            ?: throw IllegalStateException("no object named Android on the page")

    /** Calls `Android.<method>(json)`; waits up to [waitMillis] for the answer the app hands back. */
    fun call(method: String, json: String? = null, waitMillis: Long = 0): Callback? {
        val target = bridge.javaClass.methods.firstOrNull {
            it.name == method && it.isAnnotationPresent(JavascriptInterface::class.java)
        } ?: throw IllegalArgumentException("Android.$method is not exposed to the page")
        val before = shadowOf(webView).lastEvaluatedJavascript
        if (target.parameterCount == 0) target.invoke(bridge) else target.invoke(bridge, json)
        return awaitCallback(before, waitMillis)
    }

    private fun awaitCallback(before: String?, waitMillis: Long): Callback? {
        val looper = shadowOf(Looper.getMainLooper())
        val deadline = System.currentTimeMillis() + waitMillis
        do {
            looper.idle()
            val script = shadowOf(webView).lastEvaluatedJavascript
            if (script != null && script !== before) return parse(script)
            if (waitMillis > 0) Thread.sleep(20)
        } while (System.currentTimeMillis() < deadline)
        return null
    }

    private fun parse(script: String): Callback {
        val name = JSONTokener(script.substringAfter("typeof window[").substringBefore("]")).nextValue() as String
        val literal = script.substringAfter("JSON.parse(").substringBefore(");")
        return Callback(name, JSONObject(JSONTokener(literal).nextValue() as String))
    }
}
