/*
 * Controls page loading in the embedded WebView. It decides which main-frame navigations stay
 * inside, go to the widget pin activity or open externally, and reports load failures. After each
 * finished internal page it injects presentation script and a bootstrap call, then hands the page
 * one end of a fresh message channel. The token and generation captured at injection guard every
 * later callback, and a non-null owner.port marks a channel as already installed.
 */
package ua.callatix.pwa.parity

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.webkit.WebMessage
import android.webkit.WebMessagePort
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.util.UUID
import org.json.JSONObject

class EmbeddedPwaPagesClient(private val owner: EmbeddedPwaActivity) : WebViewClient() {
    private fun loadStartedUrl(view: WebView, uri: Uri) = view.loadUrl(uri.toString())

    private fun loadRedirectedUrl(view: WebView, uri: Uri) = view.loadUrl(uri.toString())

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        if (!request.isForMainFrame) {
            return false
        }
        val uri = request.url
        // The distribution hook runs before all other rules and may replace the navigation with
        // its own load.
        if (owner.distribution.interceptNavigation(uri) { safeUri -> loadRedirectedUrl(view, safeUri) }) {
            return true
        }
        if (owner.locationPage(uri) || owner.distribution.allowsWebNavigation(uri)) {
            return false
        }
        // Intent links are acted on only from an internal page with a user gesture; otherwise they
        // reach the scheme check below and are blocked as non-https.
        if (uri.scheme == "intent") {
            val activeUri = Uri.parse(view.url ?: "")
            if (owner.internal(activeUri) && request.hasGesture()) {
                val target = runCatching {
                    Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).data
                }.getOrNull()
                // If parsing fails, target is null and nothing starts, but the navigation is still
                // consumed.
                if (target?.scheme == "callatix-widget" && target.host == "pin") {
                    val known = target.path in listOf("/compact", "/detailed", "/dial", "/pick") ||
                        CompactWidgets.kind(target.path?.removePrefix("/")) != null
                    if (known) {
                        // Only the path and a normalized theme are forwarded to the pin activity.
                        val safeTarget = Uri.Builder()
                            .scheme("callatix-widget")
                            .authority("pin")
                            .path(target.path)
                            .appendQueryParameter("theme", if (target.getQueryParameter("theme") == "light") "light" else "dark")
                            .build()
                        owner.startActivity(
                            Intent(owner, WidgetPinActivity::class.java)
                                .setAction(Intent.ACTION_VIEW)
                                .setData(safeTarget)
                        )
                    }
                }
                return true
            }
        }
        // Only plain HTTPS links without user info are opened externally.
        if (uri.scheme != "https" || uri.userInfo != null || uri.host == "accounts.google.com") {
            return true
        }
        owner.openExternal(uri)
        return true
    }

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        return super.shouldInterceptRequest(view, request)
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError
    ) {
        owner.documentFailure(request)
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        response: WebResourceResponse
    ) {
        // Only 5xx statuses are reported as document failures; other HTTP errors are not reported
        // here.
        if (response.statusCode in 500..599) {
            owner.documentFailure(request)
        }
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        val uri = Uri.parse(url)
        if (owner.internal(uri)) {
            owner.systemTheme(false, false)
            view.setBackgroundColor(Color.rgb(20, 37, 30))
        }
        owner.recoveryState.started(uri)
        if (owner.distribution.navigationStarted(uri) { safeUri -> loadStartedUrl(view, safeUri) }) {
            view.stopLoading()
        }
        // resetPage runs even when the distribution stopped the load, so page state is reset on
        // every start.
        owner.resetPage()
    }

    override fun onPageCommitVisible(view: WebView, url: String) = owner.documentCommitted(url)

    override fun onPageFinished(view: WebView, url: String) {
        owner.documentCommitted(url)
        // A load recorded as failed gets no script and no channel.
        if (owner.recoveryState.failed) {
            return
        }
        val uri = Uri.parse(url)
        // Skipped for external pages, when the view has already moved to another url, or when a
        // channel already exists.
        if (!owner.internal(uri) || view.url != url || owner.port != null) {
            return
        }
        view.evaluateJavascript(owner.presentation, null)
        if (owner.distribution.presentation.isNotEmpty()) {
            view.evaluateJavascript(owner.distribution.presentation, null)
        }
        val generation = owner.generation
        val token = UUID.randomUUID().toString()
        // Options are copied through a string, so forcing deviceFeaturesEnabled to false leaves
        // the distribution's object unchanged.
        val config = JSONObject(owner.distribution.bootstrapOptions.toString())
            .put("deviceFeaturesEnabled", false)
        // Wraps the bootstrap source in parentheses and calls it with the quoted token, package
        // name and origin, plus the config object.
        val installed = "(${owner.bootstrap})(${JSONObject.quote(token)},${JSONObject.quote(owner.packageName)},${JSONObject.quote(owner.origin.toString())},$config)"
        view.evaluateJavascript(installed) {
            // The script result arrives asynchronously, so generation, finishing state, url and
            // port are checked again before a channel is made.
            if (generation != owner.generation || owner.isFinishing || view.url != url || owner.port != null) {
                return@evaluateJavascript
            }
            val channel = view.createWebMessageChannel()
            owner.port = channel[0]
            channel[0].setWebMessageCallback(object : WebMessagePort.WebMessageCallback() {
                override fun onMessage(receiving: WebMessagePort, message: WebMessage) {
                    // Messages from an older generation or a replaced port are dropped.
                    if (generation != owner.generation || owner.port != receiving) {
                        return
                    }
                    val pageUrl = Uri.parse(view.url ?: "")
                    if (owner.internal(pageUrl)) {
                        owner.handle(receiving, token, message.data ?: "")
                    }
                }
            })
            // The second port is sent to the page with the token as message data, targeted only at
            // the owner's origin.
            view.postWebMessage(WebMessage(token, arrayOf(channel[1])), owner.origin)
        }
    }
}
