/*
 * The start: Robolectric stands in for Android as the host. It starts SchoolAppShellApplication and
 * then MainActivity from its launcher intent, with the school server stand-in on loopback (the
 * app's own server setting points at it) and the USB scanner stand-in plugged in, prints what the
 * screen shows, then plays the page: each line `method {json}` (from the file named as the first
 * argument, or standard input when it is "-") calls that method on the object the app added as
 * `Android`, and what the app hands back to the page is printed. It passes no licence check.
 */
package com.dorlatra.shell.host

import android.content.Intent
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import com.dorlatra.shell.AppServerConfigStore
import com.dorlatra.shell.MainActivity
import com.dorlatra.shell.R
import com.dorlatra.shell.host.scanner.ScannerStandIn
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        DeviceHost.prepare(app)
        val server = SchoolServerStandIn().start()
        try {
            AppServerConfigStore(app).saveWebEntryUrl("${server.baseUrl}/")
            ScannerStandIn.plugIn(app, 0x1B55, 0x0120, 1, 5)

            val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MainActivity::class.java.name)
            val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
            // The person at the device allows the USB access that the app asked for.
            ScannerStandIn.grantPermission(app)
            val webView = activity.findViewById<WebView>(R.id.webView)
            val page = PageStandIn(webView)
            println("WebView loaded: ${shadowOf(webView).lastLoadedUrl}")
            println("Bridge on the page: Android (${page.bridge.javaClass.simpleName})")

            val source = System.getProperty(PAGE_PROPERTY).orEmpty()
            val lines = when (source) {
                "" -> emptyList()
                "-" -> generateSequence(::readLine).toList()
                else -> File(source).readLines()
            }
            lines.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
                val method = line.substringBefore(' ')
                val json = line.substringAfter(' ', "").ifBlank { null }
                println("page -> Android.$method(${json.orEmpty()})")
                val answer = page.call(method, json, if (method in ANSWERING) 60_000 else 500)
                if (answer != null) println("app -> page ${answer.name}(${answer.payload})")
                else if (method in ANSWERING) println("app -> page: no answer")
            }
        } finally {
            server.stop()
        }
    }

    companion object {
        private const val PAGE_PROPERTY = "apphost.page"
        private val ANSWERING = setOf("registerDevice", "enrollFingerprint", "scanFingerprint")

        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty(PAGE_PROPERTY, args.firstOrNull().orEmpty())
            val result = JUnitCore().run(AppHost::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
