/*
 * Hosts the web app in a WebView and connects it to native Android features: widgets, push,
 * sharing, theme, geolocation and camera permission, sensor setup and Google sign-in. onCreate
 * configures the WebView, injects start-of-document scripts for the app's own origin and loads the
 * start URL, and a recovery overlay takes over when a main-frame load fails. The page sends JSON
 * messages over a WebMessagePort to handle(), which checks the nonce and dispatches on "type", and
 * reply() answers only while that same port is still current. resetPage bumps generation and
 * cancels every pending flow, and asynchronous callbacks compare their captured generation,
 * attempt counter or port before acting, so stale results are dropped.
 */
package ua.callatix.pwa.parity

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Process
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.WebMessage
import android.webkit.WebMessagePort
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.browser.auth.AuthTabIntent
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsService
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

import java.time.LocalDate

import org.json.JSONObject

import ua.callatix.widget.LightThemeColors

/**
 * JavaScript is enabled on the WebView in onCreate, and this lint suppression covers that setting.
 */
@SuppressLint("SetJavaScriptEnabled")
class EmbeddedPwaActivity : ComponentActivity() {
    /**
     * Created in onCreate; because it is lateinit, any access before onCreate throws.
     */
    internal lateinit var web: WebView
    /**
     * The only channel reply() will post to. Replies are compared by identity, so answers meant
     * for an earlier channel are dropped once this changes or is cleared by resetPage.
     */
    internal var port: WebMessagePort? = null
    /**
     * Non-null while a Credential Manager request is in flight. It blocks a second Google sign-in,
     * and resetPage uses it to cancel the request.
     */
    private var login: CancellationSignal? = null
    /**
     * Incremented by resetPage. Async work captures it and gives up when it no longer matches; for
     * example, a token callback that captured 3 is ignored after a reset moves it to 4.
     */
    internal var generation = 0
    /**
     * A WebView permission request held until the runtime result for request code 101 arrives;
     * resetPage denies it.
     */
    internal var camera: PermissionRequest? = null
    /**
     * The pending geolocation callback. finishLocation consumes it at most once.
     */
    internal var locationPrompt: LocationPrompt? = null
    /**
     * Cleared when the permission launcher returns, before the prompt is answered.
     */
    internal var locationPermissionFlight = false
    /**
     * Continuation for the notification permission prompt. While it is non-null, a prompt is
     * already showing, so further push-token requests are denied.
     */
    private var pushPermissionResult: ((Boolean) -> Unit)? = null
    /**
     * Bumped by resetPage and by sensor-setup cancellation, so a feature-gate callback from an
     * older attempt sees a different value and does nothing.
     */
    private var setupAttempt = 0
    /**
     * The Auth Tab sign-in waiting for a result. It is non-null only between launch and result,
     * timeout or reset, and while set it blocks both Google sign-in paths.
     */
    private var browserLogin: BrowserLogin? = null
    /**
     * A main-frame URL counts for recovery only if it is on the app's own origin and is either a
     * location page or a page the distribution allows for web navigation.
     */
    internal val recoveryState = MainFrameRecoveryState { uri ->
        ownOrigin(uri) && (locationPage(uri) || distribution.allowsWebNavigation(uri))
    }
    private val pages = EmbeddedPwaPagesClient(this)
    private val chrome = EmbeddedPwaChromeClient(this)
    /**
     * A full-size overlay added on top of the WebView. Its retry action reloads
     * recoveryState.target, and does nothing when that target is null.
     */
    private lateinit var recovery: MainFrameRecoveryView
    /**
     * Null until onCreate builds it; systemTheme runs before that point, which is why it uses a
     * safe call.
     */
    private var safeHost: InsetSafeWebHost? = null
    private var lightTheme = false
    /**
     * Parsed lazily from a string resource, so resources are ready by the time it is read.
     */
    private val start by lazy {
        Uri.parse(getString(R.string.start_url))
    }
    /**
     * Keeps only the scheme and authority of the start URL and drops its path, query and fragment.
     * It is used as the allowed origin for injected scripts and as the base for redirect URLs.
     */
    internal val origin by lazy { Uri.Builder().scheme(start.scheme).authority(start.encodedAuthority).build() }
    internal val featureGate by lazy { DeviceFeatureGate(origin.toString()) }
    /**
     * Three assets joined with newlines in this fixed order. They are read once on first access
     * and cached.
     */
    internal val presentation by lazy {
        listOf("icon-family.js", "icon-family-bridge.js", "android-presentation.js")
            .joinToString("\n") { name -> assets.open(name).bufferedReader().use { it.readText() } }
    }
    /**
     * Read from assets once on first access and cached as a single string.
     */
    internal val bootstrap by lazy { assets.open("native-widget-bridge.js").bufferedReader().use { it.readText() } }
    internal val distribution by lazy { DistributionFactory.create(this) }
    private val hardwareSetup = HardwareSetupController(this)
    /**
     * Clears the in-flight flag first so a new request can start, then lets finishLocation decide
     * whether the grant still applies to the current page.
     */
    internal val requestLocationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        locationPermissionFlight = false
        finishLocation(granted)
    }
    /**
     * Clears the continuation before invoking it, so a new push-token request sees no pending
     * prompt and the callback may itself start another flow.
     */
    private val requestPushPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        val callback = pushPermissionResult
        pushPermissionResult = null
        callback?.invoke(granted)
    }
    /**
     * Results that arrive after the pending login was cleared (by reset or timeout) are ignored.
     * RESULT_OK goes to finishBrowserLogin for validation; RESULT_CANCELED maps to "cancelled" and
     * any other code to "error", and both log a diagnostic carrying the raw result code.
     */
    private val authTabLauncher = AuthTabIntent.registerActivityResultLauncher(this) { result ->
        val pending = browserLogin ?: return@registerActivityResultLauncher
        when (val resultCode = result.resultCode) {
            Activity.RESULT_OK -> finishBrowserLogin(pending, result.resultUri)
            else -> {
                browserLogin = null
                val status = if (resultCode == Activity.RESULT_CANCELED) "cancelled" else "error"
                googleDiagnostic(
                    pending.challenge,
                    "auth_tab",
                    status,
                    NativeGoogleDiagnostic.Failure("none", "auth_tab_result", resultCode),
                )
                reply(pending.channel, pending.nonce, pending.id, status)
            }
        }
    }
    /**
     * The login challenge must be exactly 43 characters drawn from letters, digits, underscore and
     * hyphen; both sign-in paths check it.
     */
    private val googleNonce = Regex("[A-Za-z0-9_-]{43}")
    /**
     * An authorization code of 1 to 2048 printable ASCII characters from '!' to '~', so spaces and
     * control characters fail.
     */
    private val googleCode = Regex("[!-~]{1,2048}")
    /**
     * Gives the page the first chance to handle back. evaluateJavascript returns the result
     * JSON-encoded, so a handled back arrives as "true".
     */
    private val backNavigation = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            web.evaluateJavascript(BACK_BRIDGE) { result ->
                if (!isFinishing && !isDestroyed && result != "true") {
                    // If the page did not handle back, the WebView history comes next; only with
                    // no history does the system default run.
                    if (web.canGoBack()) web.goBack()
                    else {
                        // Let the system handle back once without this callback in the way.
                        isEnabled = false
                        try {
                            onBackPressedDispatcher.onBackPressed()
                        } finally {
                            isEnabled = true
                        }
                    }
                }
            }
        }
    }

    /**
     * The order matters: the theme is set before the WebView takes its background, document-start
     * scripts are added before any load, and state restoration decides whether the start URL is
     * loaded at all.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // persist is false so startup does not overwrite the saved appearance preference; safeHost
        // is still null here.
        systemTheme(light = false, persist = false)
        web = WebView(this).apply {
            // lightTheme was just set to false, so the WebView always starts with the dark
            // background.
            setBackgroundColor(if (lightTheme) LightThemeColors.PAGE else Color.rgb(20, 37, 30))
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // File and content URLs are blocked, mixed content is never loaded and scripts cannot
            // open windows without user action; geolocation requests are routed to the chrome
            // client.
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            settings.javaScriptCanOpenWindowsAutomatically = false
            settings.setGeolocationEnabled(true)
            webViewClient = pages
            webChromeClient = chrome
        }
        // Without this WebView feature no start-of-document script is injected at all, including
        // the compatibility shim.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            val compat = assets.open("legacy-webview-compat.js").bufferedReader().use { it.readText() }
            val script = "$compat\n$presentation\n${distribution.presentation}"
            // The allowed-origin rule limits injection to documents from the app's own origin, so
            // other sites in the WebView never receive these scripts.
            WebViewCompat.addDocumentStartJavaScript(web, script, setOf(origin.toString()))
        }
        // Added to the host as a full-size child so it can cover the WebView when a load fails.
        recovery = MainFrameRecoveryView(this) { recoveryState.target?.let { web.loadUrl(it.toString()) } }
        safeHost = InsetSafeWebHost(this, web).also {
            it.addView(recovery, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            it.setBackgroundColor(if (lightTheme) LightThemeColors.PAGE else Color.rgb(20, 37, 30))
            setContentView(it)
        }
        onBackPressedDispatcher.addCallback(this, backNavigation)
        // Deferred to the main looper so preview registration runs after onCreate returns instead
        // of delaying first layout.
        web.post { registerWidgetPreviews() }
        // restoreState returns null when nothing could be restored, and in that case the start URL
        // is opened as on a fresh launch. Restoration is also skipped when the distribution
        // disallows it.
        if (savedInstanceState != null && distribution.canRestorePage && web.restoreState(savedInstanceState) != null) return
        open(intent)
    }

    /**
     * resetPage runs first so pending callbacks are invalidated and the port is closed before the
     * WebView is destroyed.
     */
    override fun onDestroy() {
        resetPage()
        featureGate.close()
        distribution.close()
        web.destroy()
        super.onDestroy()
    }

    /**
     * Widget-open intents always reload the page with their parameters. Any other intent reloads
     * only if the distribution claims it, and setIntent makes later getIntent calls see the new
     * one.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (intent.action == "ua.callatix.pwa.parity.WIDGET_OPEN") open(intent)
        else if (distribution.handlesIntent(intent)) open(intent)
    }

    /**
     * Handles only request code 101. The pending request is cleared before it is answered, so a
     * repeated result is ignored.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 101) {
            camera?.let { request ->
                camera = null
                // Grants only when exactly one result is present, it is granted, and the WebView
                // is still on an /app page of the own origin; in every other case the request is
                // denied.
                if (grantResults.singleOrNull() == PackageManager.PERMISSION_GRANTED &&
                    internal(Uri.parse(web.url.orEmpty()))
                ) {
                    request.grant(request.resources)
                } else request.deny()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Requested on every resume, so widgets are refreshed whenever the app returns to the
        // foreground.
        WidgetRefresh.request(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // WebView history is written into the bundle that onCreate later passes to restoreState.
        web.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    /**
     * Always starts from the start URL, so restoring an intent never keeps the previous page's
     * path.
     */
    private fun open(intent: Intent) {
        var url = start.buildUpon()
        if (intent.action == "ua.callatix.pwa.parity.WIDGET_OPEN") {
            // Adds the profile only when WidgetCache maps the extra to a non-null id.
            WidgetCache.profileId(
                intent.getStringExtra("profile"),
            )?.let { url = url.appendQueryParameter("profile", it) }
            // A missing extra or a string that is not an ISO-8601 local date throws inside
            // runCatching and is dropped; a valid date is re-serialized in canonical form.
            runCatching {
                LocalDate.parse(intent.getStringExtra("date"))
            }.getOrNull()?.let { url = url.appendQueryParameter("date", it.toString()) }
        }
        val finalUrl = url.build()
        // The distribution may take over loading and call the lambda later. If it returns false,
        // the URL is loaded directly.
        if (!distribution.open(intent, finalUrl) { web.loadUrl(it.toString()) }) web.loadUrl(finalUrl.toString())
    }

    /**
     * Invalidates every asynchronous flow tied to the current page. Bumping generation and
     * setupAttempt makes captured callbacks stale, finishLocation(false) denies any open
     * geolocation prompt, and closing and clearing the port makes reply() drop late answers. A
     * later Auth Tab result finds browserLogin null and is ignored.
     */
    internal fun resetPage() {
        generation += 1
        setupAttempt += 1
        finishLocation(false)
        hardwareSetup.cancel()
        port?.close()
        port = null
        camera?.deny()
        camera = null
        login?.cancel()
        login = null
        browserLogin = null
    }

    /**
     * Applies only on API 35 and above. Each known widget component is mapped to a preview kind
     * key, and only this package's installed providers for the current user are checked.
     */
    private fun registerWidgetPreviews() {
        if (Build.VERSION.SDK_INT < 35) return
        val manager = AppWidgetManager.getInstance(this)
        val providers = mapOf(
                HomeWidgets.component(this, true) to "detailed",
                HomeWidgets.component(this, false) to "compact",
                HomeWidgets.dialComponent(this) to "dial",
            ) + CompactWidgets.Kind.entries.associate {
                CompactWidgets.component(this, it) to it.key
            }
        val installed = manager.getInstalledProvidersForPackage(
            packageName,
            Process.myUserHandle(),
        )
        for (provider in installed) {
            // Components that are not in the map are skipped.
            val kind = providers[provider.provider] ?: continue
            val categories = provider.generatedPreviewCategories
            val bothCategories = AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN or
                AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD
            // Previews already generated for both categories need no registration.
            if ((categories and bothCategories) == bothCategories) continue
            // A failure is logged for that provider and the loop continues with the rest.
            runCatching {
                manager.setWidgetPreview(
                    provider.provider,
                    bothCategories,
                    HomeWidgets.preview(this, kind),
                )
            }.onFailure { Log.w("CallatixWidgets", "Could not register preview for ${provider.provider}", it) }
        }
    }

    /**
     * Stores the choice under "light" in private preferences unless persist is false, then
     * recolors the window and host. Light status and navigation bar appearance makes the system
     * icons dark for the light page.
     */
    internal fun systemTheme(light: Boolean, persist: Boolean = true) {
        lightTheme = light
        if (persist) {
            getSharedPreferences("callatix-appearance", MODE_PRIVATE).edit().putBoolean("light", light).apply()
        }
        val color = if (light) LightThemeColors.PAGE else Color.rgb(20, 37, 30)
        window.decorView.setBackgroundColor(color)
        safeHost?.setBackgroundColor(color)
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.isAppearanceLightStatusBars = light
        controller.isAppearanceLightNavigationBars = light
    }

    /**
     * The overlay is hidden only when recoveryState accepts the commit.
     */
    internal fun documentCommitted(url: String) {
        if (!recoveryState.committed(Uri.parse(url))) return
        recovery.visibility = View.GONE
        web.visibility = View.VISIBLE
    }

    /**
     * Only failures that recoveryState accepts (it receives whether the request was for the main
     * frame) reset the page. INVISIBLE keeps the WebView's layout while the failure overlay is
     * shown in the current theme.
     */
    internal fun documentFailure(request: WebResourceRequest) {
        if (!recoveryState.failure(request.url, request.isForMainFrame)) return
        resetPage()
        web.visibility = View.INVISIBLE
        recovery.showFailure(lightTheme)
    }

    /**
     * Requires the own origin and a path of exactly /app or /app/; for example, /app/charging.html
     * fails here but passes locationPage.
     */
    internal fun internal(uri: Uri): Boolean =
        ownOrigin(uri) && uri.path in listOf("/app/", "/app")

    internal fun locationPage(uri: Uri): Boolean =
        ownOrigin(uri) && uri.path in listOf("/app/", "/app", "/app/charging.html")

    /**
     * Requires https, the start URL's host, no user info, and either no explicit port or 443. An
     * explicit :8443 fails even when the host matches.
     */
    internal fun ownOrigin(uri: Uri): Boolean =
        uri.scheme == "https" &&
            uri.host == origin.host &&
            (uri.port == -1 || uri.port == 443) &&
            uri.userInfo == null

    /**
     * Messages over 10,000 characters, invalid JSON and a wrong nonce are all dropped without a
     * reply. The distribution handles a message first; only when it returns false does the type
     * switch run, and unknown types are ignored.
     */
    internal fun handle(channel: WebMessagePort, nonce: String, raw: String) {
        if (raw.length > 10_000) return
        val message = runCatching { JSONObject(raw) }.getOrNull() ?: return
        if (message.optString("nonce") != nonce) return
        if (
            distribution.handle(message) { status, details ->
                reply(channel, nonce, message.optString("id"), status, details = details)
            }
        ) return
        when (message.optString("type")) {
            "callatix-native/theme" -> systemTheme(
                message.optString("theme") == "light",
                persist = !message.optBoolean("startup", false),
            )
            "callatix-native/share" -> {
                // Empty, blank or over-7500-character text returns with no reply at all.
                val text = message.optString("text").takeIf {
                    it.isNotBlank() && it.length <= 7500
                } ?: return
                val sent = runCatching {
                    val intent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, text)
                    }
                    // "shared" means only that the chooser started; a missing handler makes
                    // runCatching fail and the reply is "error".
                    startActivity(Intent.createChooser(intent, null))
                }.isSuccess
                reply(channel, nonce, message.optString("id"), if (sent) "shared" else "error")
            }
            "callatix-native/push-status" -> {
                // A stored binding for any other owner is stopped with clearing. This includes the
                // case where the owner maps to no profile, because the binding's owner string then
                // never equals null.
                val binding = NativePush.binding(this)
                val profileId = WidgetCache.profileId(message.optString("owner"))
                if (binding != null && binding.optString("owner") != profileId) NativePush.stop(this, true)
                val current = binding?.takeIf {
                    profileId != null && it.optString("owner") == profileId
                }
                // The binding's fields are reported only when its owner matches, and "enabled"
                // also requires NativePush to be ready.
                reply(
                    channel,
                    nonce,
                    message.optString("id"),
                    "ready",
                    details = JSONObject()
                        .put("enabled", current?.optBoolean("enabled") == true && NativePush.ready(this))
                        .putOpt("installationId", current?.optString("installationId"))
                        .putOpt("credential", current?.optString("credential")),
                )
            }
            "callatix-native/push-bind" -> reply(
                channel,
                nonce,
                message.optString("id"),
                if (NativePush.save(this, message)) "bound" else "error",
            )
            "callatix-native/push-token" -> {
                val id = message.optString("id")
                // A second request while a permission prompt is pending, or a request from an
                // unfocused window, is denied at once.
                if (pushPermissionResult != null || !hasWindowFocus()) {
                    reply(channel, nonce, id, "denied")
                    return
                }
                // From API 33 on, notification permission is asked first, and the continuation
                // keeps this channel, nonce and id for the later token request.
                if (Build.VERSION.SDK_INT >= 33 && !NativePush.systemPermission(this)) {
                    pushPermissionResult = { granted ->
                        requestPushToken(channel, nonce, id, granted)
                    }
                    requestPushPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                } else requestPushToken(channel, nonce, id, true)
            }
            "callatix-native/push-stop" -> {
                NativePush.stop(this, message.optBoolean("clear"))
                reply(channel, nonce, message.optString("id"), "stopped")
            }
            "callatix-native/sensor-setup-cancel" -> {
                // Bumping the attempt makes any pending feature-gate callback from an earlier
                // setup do nothing.
                setupAttempt += 1
                hardwareSetup.cancel()
                reply(channel, nonce, message.optString("id"), "cancelled")
            }
            "callatix-native/sensor-setup" -> {
                val id = message.optString("id")
                val payload = message.optJSONObject("qr")
                if (!hasWindowFocus() || payload == null) {
                    reply(channel, nonce, id, "denied")
                    return
                }
                // The callback checks generation, attempt and channel identity, so a reset, a
                // newer setup or a new channel silences it.
                val expected = generation
                val attempt = ++setupAttempt
                featureGate.check("sensorSetup") { available ->
                    if (expected != generation || attempt != setupAttempt || port !== channel) return@check
                    // Availability and window focus are rechecked after the asynchronous gate
                    // answers.
                    if (!available || !hasWindowFocus()) {
                        reply(channel, nonce, id, "unavailable")
                        return@check
                    }
                    hardwareSetup.start(payload) { setupStatus ->
                        reply(channel, nonce, id, setupStatus)
                    }
                }
            }
            "callatix-native/google-auth-tab" -> {
                openGoogleAuthTab(channel, nonce, message)
                return
            }
            "callatix-native/google" -> {
                google(channel, nonce, message)
                return
            }
            "callatix-native/account-deleted" -> {
                // On a cleared account, push is stopped with clearing and widgets are refreshed;
                // otherwise the reply reports "stale".
                val cleared = WidgetLogout.accountDeleted(this, message.optString("owner"))
                if (cleared) {
                    NativePush.stop(this, true)
                    WidgetRefresh.accountDeleted(this)
                    HomeWidgets.update(this)
                }
                reply(channel, nonce, message.optString("id"), if (cleared) "cleared" else "stale")
                return
            }
            "callatix-native/widgets-signed-out" -> {
                val cleared = WidgetLogout.completed(this, message.optString("owner"))
                if (cleared) HomeWidgets.update(this)
                reply(channel, nonce, message.optString("id"), if (cleared) "cleared" else "stale")
                return
            }
            "callatix-widget/legacy-ready" -> {
                // Posts directly on the channel instead of through reply(), so neither the id
                // check nor the current-port check applies. Nothing is sent when there is no
                // payload.
                LegacyAddresses.payload(this)?.put("type", "callatix-widget/legacy-addresses")
                    ?.put("nonce", nonce)?.let {
                        channel.postMessage(WebMessage(it.toString()))
                    }
                return
            }
            "callatix-widget/legacy-delete",
            "callatix-widget/legacy-rename",
            "callatix-widget/legacy-select",
            -> {
                // These messages get no reply; widgets refresh only when the data changed.
                if (LegacyAddresses.receive(this, message)) refreshWidgets()
                return
            }
            "callatix-native/widget-access-refresh" -> {
                // The true flag forces the refresh; the reply "queued" only confirms that the
                // request was made.
                WidgetRefresh.request(this, true)
                reply(channel, nonce, message.optString("id"), "queued")
                return
            }
            "callatix-widget/sync",
            "callatix-widget/clear",
            -> if (WidgetCache.receive(this, message)) refreshWidgets()
        }
    }

    /**
     * Redraws widgets from current data, then schedules a background refresh.
     */
    private fun refreshWidgets() {
        HomeWidgets.update(this)
        WidgetRefresh.request(this)
    }

    /**
     * Consumes the prompt so it is answered once. Access is allowed only if granted, the prompt
     * belongs to the current generation, the activity is at least STARTED and not finishing, and
     * the WebView is still on a location page; the false retain flag keeps the decision from being
     * remembered.
     */
    internal fun finishLocation(granted: Boolean) {
        val prompt = locationPrompt ?: return
        locationPrompt = null
        val current = granted && prompt.page == generation && !isFinishing &&
            lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.STARTED) &&
            locationPage(Uri.parse(web.url.orEmpty()))
        prompt.callback.invoke(prompt.origin, current, false)
    }

    /**
     * Denied without permission or when NativePush is not ready, and answered "unconfigured" when
     * no messaging instance exists. Otherwise it fetches a token with retries.
     */
    private fun requestPushToken(
        port: WebMessagePort,
        nonce: String,
        id: String,
        granted: Boolean,
    ) {
        if (!granted || !NativePush.ready(this)) {
            reply(port, nonce, id, "denied")
            return
        }
        val messaging = NativePush.firebase(this)
        if (messaging == null) {
            reply(port, nonce, id, "unconfigured")
            return
        }
        val expected = generation
        // Retries stop as soon as the page or its message channel changes.
        fun request(attempt: Int) {
            // Checked both before the call and again in the listener, because the page or channel
            // may change while getToken runs.
            if (expected != generation || this.port !== port || isFinishing || isDestroyed) return
            // The listener is bound to this activity and runs on the main thread.
            messaging.getToken().addOnCompleteListener(this) { completed ->
                if (expected != generation || this.port !== port || isFinishing || isDestroyed) return@addOnCompleteListener
                val token = if (completed.isSuccessful) completed.result else null
                if (token != null) {
                    reply(port, nonce, id, "token", details = JSONObject().put("token", token))
                    return@addOnCompleteListener
                }
                val code = PushRegistrationPolicy.code(completed.exception)
                // A null delay means the failure is final and its code is returned to the page.
                // Otherwise the next attempt is scheduled; for example, a failure at attempt 0
                // with a delay schedules request(1), and the log shows attempt=1.
                val delay = PushRegistrationPolicy.retryDelay(completed.exception, attempt)
                Log.w("CallatixPush", "registration_failed code=$code attempt=${attempt + 1} retry=${delay != null}")
                if (delay == null) {
                    reply(port, nonce, id, "error", details = JSONObject().put("code", code))
                    return@addOnCompleteListener
                }
                // After the delay, the same page and channel checks run again, and focus and
                // readiness are also rechecked; losing either answers "denied" instead of
                // retrying.
                web.postDelayed({
                    if (expected == generation && this.port === port && !isFinishing && !isDestroyed) {
                        if (hasWindowFocus() && NativePush.ready(this)) request(attempt + 1)
                        else reply(port, nonce, id, "denied")
                    }
                }, delay)
            }
        }
        request(0)
    }

    /**
     * Rejects the request if any login is active, the window is unfocused, the challenge is
     * malformed, or the URL is not exactly the Google authorization endpoint over https on the
     * default port with no fragment.
     */
    private fun openGoogleAuthTab(channel: WebMessagePort, nonce: String, message: JSONObject) {
        val id = message.optString("id")
        val challenge = message.optString("challenge")
        val authorization = Uri.parse(message.optString("url"))
        val redirect = origin.buildUpon()
            .path("/api/v1/identity/google/callback")
            .build()
            .toString()
        // Each query parameter must appear exactly once with the expected value: state must be the
        // challenge followed by ".androidtab", redirect_uri must be the origin plus the callback
        // path, and response_type must be code. A duplicated parameter makes the list comparison
        // fail.
        if (
            login != null ||
            browserLogin != null ||
            !hasWindowFocus() ||
            !googleNonce.matches(challenge) ||
            authorization.scheme != "https" ||
            authorization.host != "accounts.google.com" ||
            authorization.userInfo != null ||
            authorization.port != -1 ||
            authorization.path != "/o/oauth2/v2/auth" ||
            authorization.fragment != null ||
            authorization.getQueryParameters("state") != listOf("$challenge.androidtab") ||
            authorization.getQueryParameters("redirect_uri") != listOf(redirect) ||
            authorization.getQueryParameters("response_type") != listOf("code")
        ) {
            reply(channel, nonce, id, "error")
            return
        }
        // The default custom-tabs browser is tried first, then a fixed fallback package; the first
        // one whose custom-tabs service declares the Auth Tab category is used.
        val browser = CustomTabsClient.getPackageName(
            this,
            null,
            false,
        )
        val candidates = listOfNotNull(browser, "com.android.chrome").distinct()
        val provider = candidates.firstOrNull { packageName ->
            packageManager.queryIntentServices(Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION), PackageManager.GET_RESOLVED_FILTER)
                .any {
                    it.serviceInfo?.packageName == packageName &&
                        it.filter?.hasCategory("androidx.browser.auth.category.AuthTab") == true
                }
        }
        if (provider == null) {
            googleDiagnostic(
                challenge,
                "auth_tab",
                "unavailable",
                NativeGoogleDiagnostic.Failure("none", "provider_unavailable", -1),
            )
            reply(channel, nonce, id, "unavailable")
            return
        }
        // The deadline is five minutes (300,000 ms) on elapsedRealtime, a monotonic clock that
        // wall-clock changes do not affect.
        val pending = BrowserLogin(
            channel = channel,
            nonce = nonce,
            id = id,
            challenge = challenge,
            expires = SystemClock.elapsedRealtime() + 300_000,
        )
        browserLogin = pending
        try {
            val authTab = AuthTabIntent.Builder().build()
            authTab.intent.setPackage(provider)
            // The custom scheme passed here is the one finishBrowserLogin requires in the returned
            // URI.
            authTab.launch(authTabLauncher, authorization, "callatix-auth")
        } catch (_: ActivityNotFoundException) {
            browserLogin = null
            googleDiagnostic(
                challenge,
                "auth_tab",
                "unavailable",
                NativeGoogleDiagnostic.Failure("none", "provider_unavailable", -1),
            )
            reply(channel, nonce, id, "unavailable")
            return
        }
        // The timeout fires only if this same pending object is still current; an earlier result
        // or reset has replaced or cleared it, so nothing happens.
        web.postDelayed({
            if (browserLogin === pending) {
                browserLogin = null
                googleDiagnostic(
                    challenge,
                    "auth_tab",
                    "error",
                    NativeGoogleDiagnostic.Failure("none", "auth_tab_result", -1),
                )
                reply(channel, nonce, id, "error")
            }
        }, 300_000L)
    }

    private fun finishBrowserLogin(pending: BrowserLogin, result: Uri?) {
        browserLogin = null
        val payload = result
            ?.takeIf {
                it.scheme == "callatix-auth" &&
                    it.authority == "google-return" &&
                    it.path.orEmpty().isEmpty() &&
                    it.fragment == null &&
                    it.getQueryParameters("state") == listOf(pending.challenge)
            }
        // The code must be a single value that matches googleCode, otherwise it becomes null.
        val code = payload?.getQueryParameters("code")?.singleOrNull()?.takeIf(googleCode::matches)
        // "authorization" requires the deadline not yet passed, a valid code and exactly the
        // parameters state and code. For example, an extra parameter makes the name set three
        // long, and the result is "error". "cancelled" needs exactly state and cancelled=1.
        val status = when {
            payload == null -> "error"
            SystemClock.elapsedRealtime() < pending.expires &&
                code != null &&
                payload.queryParameterNames == setOf("state", "code") -> "authorization"
            SystemClock.elapsedRealtime() < pending.expires &&
                payload.queryParameterNames == setOf("state", "cancelled") &&
                payload.getQueryParameters("cancelled") == listOf("1") -> "cancelled"
            else -> "error"
        }
        // The failure value is 0 when a result URI passed the shape checks and -1 when it was
        // missing or rejected.
        if (status != "authorization") {
            googleDiagnostic(
                pending.challenge,
                "auth_tab",
                status,
                NativeGoogleDiagnostic.Failure("invalid_result", "auth_tab_result", if (payload != null) 0 else -1),
            )
        }
        reply(
            pending.channel,
            pending.nonce,
            pending.id,
            status,
            code = code.takeIf { status == "authorization" },
        )
    }

    /**
     * Rejects the request if a login is active, the window is unfocused, the challenge is
     * malformed, or the client id is not of the form "<chars>.apps.googleusercontent.com".
     */
    private fun google(channel: WebMessagePort, nonce: String, message: JSONObject) {
        val id = message.optString("id")
        val client = message.optString("client")
        val challenge = message.optString("challenge")
        if (
            login != null ||
            browserLogin != null ||
            !hasWindowFocus() ||
            !googleNonce.matches(challenge) ||
            !Regex("[A-Za-z0-9._-]+\\.apps\\.googleusercontent\\.com").matches(client)
        ) {
            reply(channel, nonce, id, "error")
            return
        }
        val signal = CancellationSignal()
        // The signal doubles as an identity token: both callbacks return early if login no longer
        // holds this signal, for example after resetPage cancelled it.
        login = signal
        try {
            val request = GetCredentialRequest.Builder()
                .addCredentialOption(GetSignInWithGoogleOption.Builder(client).setNonce(challenge).build())
                .build()
            CredentialManager.create(this@EmbeddedPwaActivity).getCredentialAsync(
                this@EmbeddedPwaActivity,
                request,
                signal,
                ContextCompat.getMainExecutor(this@EmbeddedPwaActivity),
                object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
                    override fun onResult(result: GetCredentialResponse) {
                        if (login !== signal) return
                        login = null
                        // Only a CustomCredential of either Google ID token type is accepted; its
                        // ID token is extracted, and a parse failure yields null.
                        val custom = result.credential as? CustomCredential
                        val accepted = custom != null && custom.type in listOf(
                            "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL",
                            "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL",
                        )
                        val token = accepted.takeIf { it == true }?.let {
                            runCatching { GoogleIdTokenCredential.createFrom(custom!!.data).idToken }.getOrNull()
                        }
                        // Only the outcome is logged, never the token itself.
                        Log.i(
                            "CallatixGoogle",
                            if (token != null) "Credential received" else "Unsupported credential response",
                        )
                        val status = if (token != null) "credential" else {
                            googleDiagnostic(
                                challenge,
                                "credential_manager",
                                "error",
                                NativeGoogleDiagnostic.Failure("invalid_result", "unknown", -1),
                            )
                            "error"
                        }
                        reply(channel, nonce, id, status, credential = token)
                    }

                    override fun onError(e: GetCredentialException) {
                        if (login !== signal) return
                        login = null
                        // Cancellation is reported as "cancelled" and every other exception as
                        // "error", each with its classified diagnostic.
                        val failure = NativeGoogleDiagnostic.classify(e)
                        val cancelled = e is GetCredentialCancellationException
                        googleDiagnostic(
                            challenge,
                            "credential_manager",
                            if (cancelled) "cancelled" else "error",
                            failure,
                        )
                        reply(
                            channel,
                            nonce,
                            id,
                            if (cancelled) "cancelled" else "error",
                        )
                    }
                },
            )
        } catch (_: RuntimeException) {
            // Covers runtime exceptions thrown synchronously while building or starting the
            // request.
            login = null
            googleDiagnostic(
                challenge,
                "credential_manager",
                "error",
                NativeGoogleDiagnostic.Failure("unknown", "unknown", -1),
            )
            reply(channel, nonce, id, "error")
        }
    }

    /**
     * The report is wrapped in runCatching so a diagnostic failure can never interrupt a sign-in
     * reply. It sends the session cookie the WebView holds for the origin's /api/session path.
     */
    private fun googleDiagnostic(
        challenge: String,
        transport: String,
        outcome: String,
        failure: NativeGoogleDiagnostic.Failure,
    ) {
        runCatching {
            NativeGoogleDiagnostic.report(
                this,
                origin.toString(),
                CookieManager.getInstance().getCookie("$origin/api/session"),
                challenge,
                transport,
                outcome,
                failure,
            )
        }
    }

    /**
     * Returns false when the distribution blocks the URI or no browsable activity can handle it,
     * and true once an activity has been started.
     */
    internal fun openExternal(uri: Uri): Boolean = try {
        if (distribution.blocksExternal(uri)) false
        else {
            startActivity(Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE))
            true
        }
    } catch (_: ActivityNotFoundException) {
        false
    }

    private fun openLauncherWidgetPicker(): Boolean {
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).resolveActivity(packageManager)
        if (home?.packageName != "com.miui.home") return false
        registerWidgetPreviews()
        val picker = Intent()
            .setClassName(
                "com.mi.globalminusscreen",
                "com.mi.globalminusscreen.picker.business.detail.MainWidgetCenterDetailActivity",
            )
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("type", 3)
            .putExtra("appPackage", packageName)
            .putExtra("titleName", getString(R.string.app_name))
            .putExtra("openSource", 2)
            .putExtra("picker_tip_source", 16)
        return try {
            startActivity(picker)
            true
        } catch (_: ActivityNotFoundException) {
            false
        } catch (_: SecurityException) {
            false
        }
    }

    /**
     * Drops the reply when the channel is no longer the current port, or when the id is not one to
     * nine digits; for example, an empty id or "12a" is dropped. putOpt leaves null fields out of
     * the JSON entirely.
     */
    private fun reply(
        channel: WebMessagePort,
        nonce: String,
        id: String,
        status: String,
        credential: String? = null,
        code: String? = null,
        details: JSONObject? = null,
    ) {
        if (port !== channel || !id.matches(Regex("[0-9]{1,9}"))) return
        val payload = JSONObject()
            .put("type", "callatix-native/reply")
            .put("nonce", nonce)
            .put("id", id)
            .put("status", status)
            .putOpt("credential", credential)
            .putOpt("code", code)
            .putOpt("details", details)
        channel.postMessage(WebMessage(payload.toString()))
    }

    /**
     * expires is an elapsedRealtime deadline in milliseconds. Although this is a data class, the
     * timeout compares instances by identity, so two equal logins are still treated as distinct.
     */
    data class BrowserLogin(
        val channel: WebMessagePort,
        val nonce: String,
        val id: String,
        val challenge: String,
        val expires: Long,
    )

    /**
     * page records the generation when the prompt was created, and finishLocation compares it
     * against the current one.
     */
    data class LocationPrompt(
        val origin: String,
        val callback: GeolocationPermissions.Callback,
        val page: Int,
    )

    companion object {
        /**
         * Dispatches a cancelable event first; if a page listener calls preventDefault,
         * dispatchEvent returns false and back counts as handled. Otherwise it clicks an enabled
         * onboarding back button only if that button is rendered, meaning it has client rects.
         */
        private val BACK_BRIDGE = """
            (() => {
              if (!window.dispatchEvent(new Event('callatix-native-back', {cancelable: true}))) return true;
              const step = document.querySelector('#app.in-onboarding button[data-action="onboard-back"]:not([disabled])');
              if (!step || !step.getClientRects().length) return false;
              step.click();
              return true;
            })()
        """.trimIndent()
    }
}
