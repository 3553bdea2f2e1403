/*
 * Runs a web app inside a WebView, pointed at a server URL kept in AppServerConfigStore, and
 * exposes an "Android" JavaScript bridge for biometric features alongside a USB scanner manager.
 * Navigations, geolocation prompts and camera or microphone requests are checked against the host
 * of the current or built-in entry URL. Pages on other hosts open externally, and prompts from
 * them are denied. Runtime permission prompts share one launcher, whose callback settles whichever
 * geolocation callback or WebView permission request was stored before launching. A settings
 * dialog saves, tests or resets the server URL; saving and resetting recompute the entry URL and
 * extra headers before reloading.
 */
package com.dorlatra.shell

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.UsbDevice
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dorlatra.shell.biometric.AndroidBiometricBridge
import com.dorlatra.shell.biometric.sync.BiometricSyncScheduler
import com.dorlatra.shell.biometric.usb.UsbScannerManager
import java.net.URI
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var serverSettingsButton: ImageButton
    private lateinit var serverConfigStore: AppServerConfigStore

    private lateinit var biometricBridge: AndroidBiometricBridge
    private lateinit var usbScannerManager: UsbScannerManager

    /**
     * At most one pending geolocation prompt and one pending WebView permission request are held.
     * They are filled just before permissionLauncher.launch and cleared in its result callback.
     */
    private var pendingGeoCallback: GeolocationPermissions.Callback? = null
    private var pendingGeoOrigin: String? = null
    private var pendingPermissionRequest: PermissionRequest? = null
    private var pendingRequestedResources: Array<String> = emptyArray()
    /**
     * Starts at the build default and is replaced in onCreate by the stored effective URL.
     * isAppServerHost, the settings dialog and resolveInitialUrl all read it.
     */
    private var currentWebEntryUrl: String = BuildConfig.APP_WEB_ENTRY_URL
    /**
     * Derived from currentWebEntryUrl by resolveAdditionalRequestHeaders, so it must be recomputed
     * each time that URL changes, as onCreate, save and reset do.
     */
    private var additionalRequestHeaders: Map<String, String> = emptyMap()

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity is started. An empty grants map makes all() return true.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        val allGranted = grants.values.all { it }

        // Passing retain as false keeps the WebView from remembering the decision, so the next
        // prompt from the origin asks again.
        pendingGeoCallback?.invoke(pendingGeoOrigin.orEmpty(), allGranted, false)
        pendingGeoOrigin = null
        pendingGeoCallback = null

        pendingPermissionRequest?.let { request ->
            if (allGranted) {
                // Grants the original WebView resource strings saved with the request, not the
                // Android permission names that were asked for.
                request.grant(pendingRequestedResources)
            } else {
                request.deny()
            }
        }
        pendingPermissionRequest = null
        pendingRequestedResources = emptyArray()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webView)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        progressBar = findViewById(R.id.progressBar)
        serverSettingsButton = findViewById(R.id.serverSettingsButton)
        serverConfigStore = AppServerConfigStore(this)
        // The entry URL must be resolved before the headers are computed, and both must be set
        // before the WebView client can see a navigation and before the first load.
        currentWebEntryUrl = serverConfigStore.effectiveWebEntryUrl()
        additionalRequestHeaders = resolveAdditionalRequestHeaders(currentWebEntryUrl)

        configureWebView()
        setupBiometricLayer()
        BiometricSyncScheduler.schedulePeriodic(this)

        serverSettingsButton.setOnClickListener {
            openServerSettingsDialog()
        }

        // Returning true while the page can still scroll up stops a downward swipe inside content
        // from being read as pull-to-refresh.
        swipeRefresh.setOnChildScrollUpCallback { _, _ -> webView.canScrollVertically(-1) }
        swipeRefresh.setDistanceToTriggerSync(180)
        // Reloading through loadUrlWithOptionalHeaders resends the extra headers, which a plain
        // reload would not add. reload() is used only when no URL has been loaded yet.
        swipeRefresh.setOnRefreshListener {
            val currentUrl = webView.url
            if (currentUrl.isNullOrBlank()) {
                webView.reload()
            } else {
                loadUrlWithOptionalHeaders(currentUrl)
            }
        }

        // The refresh gesture is also switched off whenever the WebView itself reports a non-zero
        // vertical scroll.
        webView.setOnScrollChangeListener { _, _, scrollY, _, _ ->
            swipeRefresh.isEnabled = scrollY <= 0
        }

        // A deep link in the launching intent takes priority over the configured entry URL, see
        // resolveInitialUrl.
        val initialUrl = resolveInitialUrl(intent)
        loadUrlWithOptionalHeaders(initialUrl)

        // Back walks the WebView history first and closes the activity only when there is nothing
        // left to go back to.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (webView.canGoBack()) {
                        webView.goBack()
                    } else {
                        finish()
                    }
                }
            },
        )
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent lets the dialog's save and reset handlers, which call
        // resolveInitialUrl(intent), see the newest deep link.
        setIntent(intent)
        val url = resolveInitialUrl(intent)
        loadUrlWithOptionalHeaders(url)
    }

    override fun onDestroy() {
        // The bridge and USB receiver are released before the WebView is destroyed, and
        // super.onDestroy runs last.
        biometricBridge.close()
        usbScannerManager.unregister()
        webView.stopLoading()
        webView.destroy()
        super.onDestroy()
    }

    private fun configureWebView() {
        val settings: WebSettings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.setSupportZoom(true)
        settings.builtInZoomControls = false
        settings.displayZoomControls = false
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        settings.mediaPlaybackRequiresUserGesture = false
        settings.allowFileAccess = false
        settings.allowContentAccess = true
        settings.setGeolocationEnabled(true)
        // Appends a suffix to the default user agent instead of replacing it.
        settings.userAgentString = "${settings.userAgentString} SchoolAppShell/1.0"

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        webView.webViewClient = object : WebViewClient() {
            // Returning true cancels the WebView's own load. Off-host main-frame pages go to an
            // external app, and a same-host main-frame navigation without the skip header is
            // cancelled and reissued through loadUrl with additionalRequestHeaders. Subframe
            // requests and requests that already carry the header load normally.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url ?: return false
                val scheme = url.scheme.orEmpty().lowercase()
                if (scheme == "http" || scheme == "https") {
                    // Pages on other hosts open in the browser, away from the Android bridge.
                    if (request.isForMainFrame && !isAppServerHost(url)) {
                        runCatching { startActivity(Intent(Intent.ACTION_VIEW, url)) }
                        return true
                    }
                    // Reload main-frame navigations with the extra headers when they are missing.
                    return if (request.isForMainFrame && additionalRequestHeaders.isNotEmpty() && !hasNgrokSkipHeader(request)) {
                        view?.loadUrl(url.toString(), additionalRequestHeaders)
                        true
                    } else {
                        false
                    }
                }

                // Non-web schemes such as mailto or tel are handed to another app. When no app can
                // take them, false lets the WebView attempt the URL itself.
                return try {
                    startActivity(Intent(Intent.ACTION_VIEW, url))
                    true
                } catch (_: ActivityNotFoundException) {
                    false
                }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // Stops the pull-to-refresh spinner once any page load completes.
                swipeRefresh.isRefreshing = false
                super.onPageFinished(view, url)
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // A progress of 0 or 100 hides the bar, so it is shown only while a load is
                // partway through.
                if (newProgress in 1..99) {
                    progressBar.visibility = android.view.View.VISIBLE
                    progressBar.progress = newProgress
                } else {
                    progressBar.progress = 100
                    progressBar.visibility = android.view.View.GONE
                }
                super.onProgressChanged(view, newProgress)
            }

            override fun onGeolocationPermissionsShowPrompt(
                origin: String?,
                callback: GeolocationPermissions.Callback?,
            ) {
                val required = arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                )
                // An empty or unparsable origin has no host, so isAppServerHost returns false and
                // the prompt is denied.
                if (!isAppServerHost(Uri.parse(origin.orEmpty()))) {
                    callback?.invoke(origin.orEmpty(), false, false)
                } else if (hasAllPermissions(required)) {
                    callback?.invoke(origin.orEmpty(), true, false)
                } else {
                    pendingGeoOrigin = origin
                    pendingGeoCallback = callback
                    permissionLauncher.launch(required)
                }
            }

            override fun onPermissionRequest(request: PermissionRequest?) {
                if (request == null) return
                runOnUiThread {
                    // Only video and audio capture map to Android permissions; a linked set keeps
                    // their order and drops duplicates. For example, resources [VIDEO_CAPTURE,
                    // AUDIO_CAPTURE] give {CAMERA, RECORD_AUDIO}.
                    val wanted = linkedSetOf<String>()
                    request.resources.forEach { resource ->
                        when (resource) {
                            PermissionRequest.RESOURCE_VIDEO_CAPTURE -> wanted.add(Manifest.permission.CAMERA)
                            PermissionRequest.RESOURCE_AUDIO_CAPTURE -> wanted.add(Manifest.permission.RECORD_AUDIO)
                        }
                    }

                    if (!isAppServerHost(request.origin)) {
                        request.deny()
                    } else if (wanted.isEmpty() || hasAllPermissions(wanted.toTypedArray())) {
                        request.grant(request.resources)
                    } else {
                        pendingPermissionRequest = request
                        pendingRequestedResources = request.resources
                        permissionLauncher.launch(wanted.toTypedArray())
                    }
                }
            }
        }
    }

    private fun setupBiometricLayer() {
        biometricBridge = AndroidBiometricBridge(
            this,
            webView,
            { serverConfigStore.effectiveApiBaseUrl() },
        )
        // Page scripts reach the bridge under the global name "Android".
        webView.addJavascriptInterface(biometricBridge, "Android")

        usbScannerManager = UsbScannerManager(
            this,
            object : UsbScannerManager.Listener {
                // USB permission is requested as soon as a scanner is reported connected. The
                // other two listener events are ignored here.
                override fun onScannerConnected(device: UsbDevice) {
                    if (!usbScannerManager.hasPermission(device)) {
                        usbScannerManager.requestPermission(device)
                    }
                }

                override fun onScannerDisconnected(device: UsbDevice) = Unit

                override fun onUsbPermissionResult(device: UsbDevice, granted: Boolean) = Unit
            },
        )
        usbScannerManager.register()
        // Covers a scanner that was attached before register, since no connect event arrives for
        // it.
        usbScannerManager.detectConnectedScanner()?.let { scanner ->
            if (!usbScannerManager.hasPermission(scanner)) {
                usbScannerManager.requestPermission(scanner)
            }
        }
    }

    /**
     * Uses the header overload only when there are headers to send; otherwise it loads the URL
     * plainly.
     */
    private fun loadUrlWithOptionalHeaders(url: String) {
        if (additionalRequestHeaders.isEmpty()) {
            webView.loadUrl(url)
        } else {
            webView.loadUrl(url, additionalRequestHeaders)
        }
    }

    // Tunnelled ngrok hosts need this header to skip the browser warning page.
    private fun resolveAdditionalRequestHeaders(webEntryUrl: String): Map<String, String> {
        // The host is lowercased, so a match on "ngrok" ignores case. A URL without a host, such
        // as a bare path, yields no headers.
        val host = runCatching { Uri.parse(webEntryUrl).host?.lowercase() }.getOrNull()
        if (host.isNullOrBlank()) return emptyMap()
        return if (host.contains("ngrok")) {
            mapOf("ngrok-skip-browser-warning" to "true")
        } else {
            emptyMap()
        }
    }

    /**
     * Both the header name and its value are compared case-insensitively, and the value must be
     * "true".
     */
    private fun hasNgrokSkipHeader(request: WebResourceRequest): Boolean {
        return request.requestHeaders.entries.any {
            it.key.equals("ngrok-skip-browser-warning", ignoreCase = true) &&
                it.value.equals("true", ignoreCase = true)
        }
    }

    private fun openServerSettingsDialog() {
        val urlInput = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            hint = getString(R.string.server_url_hint)
            setSingleLine(true)
            setText(currentWebEntryUrl)
        }

        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 16, 48, 0)
            addView(urlInput)
        }

        // The buttons get null listeners here and real ones in the show listener, because
        // AlertDialog's own button handling dismisses the dialog on every click, even when the URL
        // fails validation.
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.server_settings_title)
            .setMessage(getString(R.string.server_settings_message, BuildConfig.APP_WEB_ENTRY_URL))
            .setView(container)
            .setNegativeButton(R.string.server_reset_default, null)
            .setNeutralButton(R.string.server_test_url, null)
            .setPositiveButton(R.string.server_save_reload, null)
            .create()

        dialog.setOnShowListener {
            val saveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            val testButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
            val resetButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)

            saveButton.setOnClickListener {
                // An invalid URL keeps the dialog open with a toast, and nothing is saved.
                val normalized = normalizeWebUrl(urlInput.text?.toString().orEmpty())
                if (normalized == null) {
                    toast(R.string.server_invalid_url)
                    return@setOnClickListener
                }

                serverConfigStore.saveWebEntryUrl(normalized)
                // The effective URL is read back from the store instead of using the normalized
                // text, so this field matches what the store returns.
                currentWebEntryUrl = serverConfigStore.effectiveWebEntryUrl()
                additionalRequestHeaders = resolveAdditionalRequestHeaders(currentWebEntryUrl)
                // The current intent is passed in, so a stored deep link that matches the new
                // server host is reopened instead of the entry page.
                loadUrlWithOptionalHeaders(resolveInitialUrl(intent))
                toast(R.string.server_saved)
                dialog.dismiss()
            }

            testButton.setOnClickListener {
                val normalized = normalizeWebUrl(urlInput.text?.toString().orEmpty())
                if (normalized == null) {
                    toast(R.string.server_invalid_url)
                    return@setOnClickListener
                }
                testServerUrl(normalized)
            }

            resetButton.setOnClickListener {
                // Clearing the stored URL makes the store fall back to its effective default;
                // headers and the page are then refreshed as on save.
                serverConfigStore.clearWebEntryUrl()
                currentWebEntryUrl = serverConfigStore.effectiveWebEntryUrl()
                additionalRequestHeaders = resolveAdditionalRequestHeaders(currentWebEntryUrl)
                loadUrlWithOptionalHeaders(resolveInitialUrl(intent))
                toast(R.string.server_reset_done)
                dialog.dismiss()
            }
        }

        dialog.show()
    }

    private fun normalizeWebUrl(raw: String): String? {
        val trimmed = raw.trim()
        if (trimmed.isBlank()) return null

        val withScheme = if (
            trimmed.startsWith("http://", ignoreCase = true) ||
            trimmed.startsWith("https://", ignoreCase = true)
        ) {
            trimmed
        } else {
            "https://$trimmed"
        }

        return runCatching {
            val parsed = URI(withScheme)
            val scheme = parsed.scheme.orEmpty().lowercase()
            // This return leaves normalizeWebUrl itself, because the runCatching lambda is
            // inlined. A parse exception is caught and also yields null.
            if (scheme != "http" && scheme != "https") return null
            if (parsed.authority.isNullOrBlank()) return null
            withScheme
        }.getOrNull()
    }

    /**
     * The blocking OkHttp execute call runs on a new thread, because network I/O is not allowed on
     * the main thread. The result is posted back with runOnUiThread so the toast is shown from the
     * UI thread.
     */
    private fun testServerUrl(url: String) {
        toast(R.string.server_test_running)
        Thread {
            val client = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build()

            val requestBuilder = Request.Builder().url(url).get()
            val host = runCatching { Uri.parse(url).host?.lowercase().orEmpty() }.getOrDefault("")
            // Adds the skip header under the same host rule as resolveAdditionalRequestHeaders, so
            // the test sees what the WebView would see.
            if (host.contains("ngrok")) {
                requestBuilder.addHeader("ngrok-skip-browser-warning", "true")
            }

            val message = runCatching {
                // use closes the response body. Any HTTP reply counts as reachable; only 2xx is
                // reported as success, and other codes are shown in the failure message.
                client.newCall(requestBuilder.build()).execute().use { response ->
                    if (response.isSuccessful) {
                        getString(R.string.server_test_ok, response.code)
                    } else {
                        getString(R.string.server_test_fail, response.code)
                    }
                }
            }.getOrElse { error ->
                getString(R.string.server_test_error, error.message ?: "Unknown error")
            }

            runOnUiThread {
                toast(message)
            }
        }.start()
    }

    private fun toast(textRes: Int) {
        Toast.makeText(this, getString(textRes), Toast.LENGTH_SHORT).show()
    }

    private fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    private fun hasAllPermissions(required: Array<String>): Boolean {
        // An empty array returns true, because all() holds vacuously.
        return required.all {
            ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    private fun resolveInitialUrl(intent: Intent?): String {
        // A deep link is used only when it is http(s) and its host matches a server host;
        // otherwise AppEntryUrlResolver builds the entry URL.
        val deepLinkUrl = intent?.data
        if (deepLinkUrl != null && isHttpUrl(deepLinkUrl) && isAppServerHost(deepLinkUrl)) {
            return deepLinkUrl.toString()
        }
        return AppEntryUrlResolver.resolve(currentWebEntryUrl, BuildConfig.APP_WEB_ENTRY_URL, BuildConfig.APP_DEFAULT_SCHOOL_SLUG)
    }

    private fun isHttpUrl(uri: Uri): Boolean {
        val scheme = uri.scheme.orEmpty().lowercase()
        return scheme == "http" || scheme == "https"
    }

    /**
     * Only hosts are compared, so scheme, port and path are not checked. Links to either the saved
     * server host or the built-in default host count as the app server.
     */
    private fun isAppServerHost(uri: Uri): Boolean {
        val host = uri.host?.lowercase()
        if (host.isNullOrBlank()) return false
        val serverHosts = listOf(currentWebEntryUrl, BuildConfig.APP_WEB_ENTRY_URL)
            .mapNotNull { runCatching { Uri.parse(it).host?.lowercase() }.getOrNull() }
        return host in serverHosts
    }
}
