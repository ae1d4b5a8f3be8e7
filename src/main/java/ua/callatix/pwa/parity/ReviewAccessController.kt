/*
 * Guards review-access links and review-login returns in the WebView app by checking the server
 * session before loading. open() handles the launching intent, while started() and intercept()
 * handle page navigations. All three lead to verify(), which reads /api/session off the UI thread
 * with the WebView cookies. Back on the UI thread it loads either the form, on failure, or an app
 * URL with review-login=1. A persisted pending flag links a form visit to the later check, and
 * approved lets the one URL chosen by verify pass through without interception.
 */
package ua.callatix.pwa.parity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import androidx.activity.ComponentActivity
import java.io.ByteArrayOutputStream
import java.net.URL
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

/** Routes review-access links through the review form and confirms the cookie session before opening the app. */
internal class ReviewAccessController(
    private val activity: ComponentActivity,
    private val proofReader: ((String, String?) -> NativeAccountScope.Identity?)? = null,
    private val executor: Executor = Executors.newSingleThreadExecutor(),
) {
    private val start = Uri.parse(activity.getString(R.string.start_url))
    private val form = start.buildUpon().path("/review-access/").clearQuery().fragment(null).build()
    private val state = activity.getSharedPreferences("review_access_navigation", Context.MODE_PRIVATE)
    /**
     * URL most recently chosen by verify; started() clears it the first time that URL arrives, so
     * it skips interception once.
     */
    private var approved: String? = null
    /**
     * Generation counter: open, verify and close each increment it, which makes any in-flight
     * verification stale.
     */
    private var sequence = 0
    private var closed = false

    val pending: Boolean get() = state.getBoolean("pending", false)
    /**
     * Accepts only VIEW intents for the start host and exact path /review-access/ with no query,
     * fragment or user info, over https on port 443 or the default, or http on port 80 or the
     * default.
     */
    fun matches(intent: Intent): Boolean {
        val data = intent.data ?: return false
        return intent.action == Intent.ACTION_VIEW && data.host == start.host && data.userInfo == null &&
            data.encodedPath == "/review-access/" && data.encodedQuery == null && data.fragment == null &&
            (data.scheme == "https" && data.port in listOf(-1, 443) ||
                data.scheme == "http" && data.port in listOf(-1, 80))
    }
    fun isForm(uri: Uri) = uri.scheme == "https" && uri.host == start.host &&
        (uri.port == -1 || uri.port == 443) && uri.userInfo == null &&
        uri.encodedPath == "/review-access/" && uri.encodedQuery == null && uri.fragment == null

    fun open(intent: Intent, normal: Uri, load: (Uri) -> Unit): Boolean {
        if (matches(intent)) {
            // commit writes synchronously, so pending is stored before the form loads; the
            // sequence increment cancels any earlier verification.
            sequence += 1; state.edit().putBoolean("pending", true).commit(); load(form); return true
        }
        // While pending is set, a non-form launch is verified first, and normal becomes the target
        // if the session is not a demo session.
        if (pending) { verify(normal, load); return true }
        return false
    }

    fun started(uri: Uri, load: (Uri) -> Unit): Boolean {
        if (approved == uri.toString()) { approved = null; return false }
        if (isForm(uri)) state.edit().putBoolean("pending", true).commit()
        return intercept(uri, load)
    }

    fun intercept(uri: Uri, load: (Uri) -> Unit): Boolean {
        if (approved == uri.toString()) return false
        return own(uri) && (pending && app(uri) || marker(uri)).also { if (it) verify(start, load) }
    }

    private fun verify(normal: Uri, load: (Uri) -> Unit) {
        // Only the latest request may act; older results are dropped by the generation check.
        val generation = ++sequence
        val url = start.buildUpon().path("/api/session").clearQuery().fragment(null).build().toString()
        val header = CookieManager.getInstance().getCookie(url)
        executor.execute {
            val result = runCatching {
                if (proofReader == null) readSession(url, header) else proofReader.invoke(url, header)
            }
            activity.runOnUiThread {
                if (closed || activity.isFinishing || activity.isDestroyed || generation != sequence) return@runOnUiThread
                // On failure the form is approved and reloaded, and pending stays set so a later
                // launch checks again.
                if (result.isFailure) { approved = form.toString(); load(form); return@runOnUiThread }
                val identity = result.getOrNull()
                // A null identity (no session) also takes the else branch, so the user returns to
                // normal with review-login=1.
                val target = if (identity?.mode == "demo") {
                    NativeAccountScope.beginDemo(activity, identity)
                    WidgetCache.resetForAccount(activity)
                    NativePush.stop(activity, true)
                    HomeWidgets.update(activity)
                    start.buildUpon().appendQueryParameter("review-login", "1").build()
                } else normal.buildUpon().clearQuery().fragment(null).appendQueryParameter("review-login", "1").build()
                state.edit().putBoolean("pending", false).commit()
                approved = target.toString()
                load(target)
            }
        }
    }

    private fun readSession(url: String, cookie: String?): NativeAccountScope.Identity? {
        val connection = URL(url).openConnection() as HttpsURLConnection
        try {
            // Redirects are not followed, so a 3xx response fails the 200 check below.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 12_000
            connection.requestMethod = "GET"
            connection.setRequestProperty("Accept", "application/json")
            if (!cookie.isNullOrBlank()) connection.setRequestProperty("Cookie", cookie)
            require(connection.responseCode == 200)
            // The response cookies are stored in the WebView cookie store and flushed before the
            // body is read, so the WebView uses the refreshed session.
            connection.headerFields.filterKeys { it?.startsWith("Set-Cookie") == true }.values.flatten().forEach {
                CookieManager.getInstance().setCookie(url, it, null)
            }
            CookieManager.getInstance().flush()
            val bytes = connection.inputStream.use { input ->
                val output = ByteArrayOutputStream(); val buffer = ByteArray(4096)
                // Caps the body at 64 KiB; a 70,000-byte body throws partway through reading.
                while (true) { val read = input.read(buffer); if (read < 0) break; require(output.size() + read <= 64 * 1024); output.write(buffer, 0, read) }
                output.toByteArray()
            }
            return parseSession(JSONObject(bytes.toString(Charsets.UTF_8)))
        } finally { connection.disconnect() }
    }

    private fun own(uri: Uri) = uri.scheme == "https" && uri.host == start.host &&
        (uri.port == -1 || uri.port == 443) && uri.userInfo == null
    private fun app(uri: Uri) = own(uri) && uri.path in listOf("/app", "/app/")
    private fun marker(uri: Uri) = app(uri) && uri.getQueryParameters("review-login") == listOf("1")

    /**
     * The increment makes queued UI callbacks exit; shutdownNow runs only when the executor is an
     * ExecutorService.
     */
    fun close() { closed = true; sequence += 1; (executor as? ExecutorService)?.shutdownNow() }
    companion object {
        /**
         * A missing session key throws, while an explicit null session returns null. expires_at is
         * read in seconds and compared with now in milliseconds, so 100.0 becomes 100,000 ms.
         */
        internal fun parseSession(body: JSONObject, now: Long = System.currentTimeMillis()): NativeAccountScope.Identity? {
            require(body.has("session")); if (body.isNull("session")) return null
            val session = body.getJSONObject("session")
            val identity = requireNotNull(NativeAccountScope.identity(session.getJSONObject("user").getString("id"), session.optString("accountMode")))
            val csrf = session.getString("csrf_token")
            val expires = session.getDouble("expires_at")
            require(csrf.matches(Regex("[a-f0-9]{64}")) && session.getString("access_token") == csrf &&
                expires.isFinite() && expires * 1_000 > now)
            return identity
        }
    }
}
