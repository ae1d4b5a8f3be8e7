/*
 * Test data and the steps the tests share: an account with two addresses in the backend
 * replacement's data file (an outage now and one later today at home, one tomorrow at the cottage),
 * the page's sync packet that hands the app that account's widget lease, and waiting for the app's
 * WorkManager jobs to finish.
 */
package ua.callatix.pwa.parity

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.net.Uri
import android.webkit.WebMessage
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.work.WorkManager
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboWebMessagePort
import org.robolectric.shadows.ShadowLooper
import stubs.Backend

object Fixtures {
    const val OWNER = "0f8fad5b-d9cb-469f-a165-70867728950e"
    const val HOME = "7c9e6679-7425-40de-944b-e07fc1f90ae7"
    const val COTTAGE = "6ba7b810-9dad-11d1-80b4-00c04fd430c8"
    const val INSTALLATION = "3f2504e0-4f89-41d3-9a0c-0305e82c3301"
    val CREDENTIAL = "ni_" + "c".repeat(43)
    val LEASE = "sw1." + "a".repeat(120) + "." + "b".repeat(43)
    const val MINUTE = 60_000L

    /** The data file: [outages] for home and the cottage, in minutes from now. */
    fun data(
        home: List<Pair<Long, Long>> = listOf(-30L to 90L, 300L to 360L),
        cottage: List<Pair<Long, Long>> = listOf(24 * 60L to 24 * 60L + 120),
        proUntil: Long = 0L,
        intents: JSONArray = JSONArray(),
        now: Long = System.currentTimeMillis(),
    ): JSONObject {
        fun outages(list: List<Pair<Long, Long>>) = JSONArray(list.map { (from, to) ->
            JSONObject().put("start", now + from * MINUTE).put("end", now + to * MINUTE).put("kind", "hourly")
        })
        return JSONObject()
            .put("weather", JSONObject().put("temperature", -3.4).put("code", 3))
            .put("intents", intents)
            .put("accounts", JSONArray().put(JSONObject()
                .put("owner", OWNER)
                .put("mode", "personal")
                .put("leases", JSONArray().put(LEASE))
                .put("proUntil", proUntil)
                .put("donateUntil", 0)
                .put("installations", JSONArray().put(JSONObject().put("id", INSTALLATION).put("credential", CREDENTIAL)))
                .put("sessions", JSONArray().put(JSONObject()
                    .put("cookie", "sid=review").put("csrf", "d".repeat(64)).put("expiresAt", now / 1000 + 3600)))
                .put("addresses", JSONArray()
                    .put(JSONObject().put("id", HOME).put("name", "Дім").put("label", "Київ, вул. Січових Стрільців, 1")
                        .put("group", "3.1").put("outages", outages(home)))
                    .put(JSONObject().put("id", COTTAGE).put("name", "Дача").put("label", "Бровари, вул. Лісова, 7")
                        .put("group", "5.2").put("outages", outages(cottage))))))
    }

    /** Starts the backend replacement on [data]; the caller stops it. */
    fun backend(data: JSONObject) =
        Backend(File.createTempFile("backend", ".json").apply { deleteOnExit(); writeText(data.toString()) })

    /** The FCM token that Google services left on the device, as the messaging library keeps it. */
    fun fcmToken(context: Context, token: String) {
        File(context.noBackupFilesDir, "com.google.android.gms.appid-no-backup").createNewFile()
        context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit().putString(
            "|T|000000000000|*",
            JSONObject().put("token", token).put("appVersion", "90").put("timestamp", System.currentTimeMillis()).toString(),
        ).commit()
    }

    /** The page's callatix-widget/sync packet for the account's lease. */
    fun sync(lease: String = LEASE) = JSONObject()
        .put("type", "callatix-widget/sync")
        .put("lease", lease)
        .put("expiresAt", System.currentTimeMillis() + 7 * 24 * 60 * MINUTE)
        .put("owner", OWNER)
        .put("accountMode", "personal")
        .put("active", HOME)
        .put("revision", "1")

    /** The account's lease handed to the app as the page hands it, and its frame fetched. */
    fun signIn(context: Context, data: JSONObject = data()): Backend {
        val backend = backend(data)
        try {
            WidgetCache.receive(context, sync())
            WidgetRefresh.request(context, true)
            await(context, "widget-immediate")
        } catch (e: Throwable) {
            backend.stop()
            throw e
        }
        return backend
    }

    /**
     * Places a widget of [provider] as a launcher does: binds an id to it and sends that provider
     * alone the update (Robolectric would hand an explicit broadcast to every matching filter).
     */
    fun place(context: Context, provider: Class<out BroadcastReceiver>, id: Int = 1): Int {
        val component = ComponentName(context, provider)
        shadowOf(AppWidgetManager.getInstance(context)).bindAppWidgetId(id, component)
        provider.getDeclaredConstructor().newInstance().onReceive(
            context,
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)),
        )
        ShadowLooper.idleMainLooper()
        return id
    }

    /** A main-frame navigation that the user starts on [view]'s page, as WebView reports it. */
    fun navigate(view: WebView, link: String): Boolean = shadowOf(view).webViewClient.shouldOverrideUrlLoading(
        view,
        object : WebResourceRequest {
            override fun getUrl() = Uri.parse(link)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        },
    )

    /** Whether the image of the button tagged or identified [key] under [root] fits whole in the box its button leaves it. */
    fun fitsWhole(root: View, key: Any): Boolean {
        val button = if (key is Int) root.findViewById<ImageView>(key) else root.findViewWithTag(key)
        val image = button.drawable
        return image.intrinsicWidth <= button.layoutParams.width - button.paddingLeft - button.paddingRight &&
            image.intrinsicHeight <= button.layoutParams.height - button.paddingTop - button.paddingBottom
    }

    /** Every text and content description under [view], one a line. */
    fun texts(view: View): String = buildList {
        fun walk(item: View) {
            if (item.visibility != View.VISIBLE) return
            (item as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { add(it.toString()) }
            item.contentDescription?.let { add(it.toString()) }
            if (item is ViewGroup) (0 until item.childCount).forEach { walk(item.getChildAt(it)) }
        }
        walk(view)
    }.joinToString("\n")

    /** Runs the main looper until the named unique work has finished. */
    fun await(context: Context, name: String) {
        val work = WorkManager.getInstance(context)
        repeat(500) {
            ShadowLooper.idleMainLooper()
            if (work.getWorkInfosForUniqueWork(name).get().all { it.state.isFinished }) return
            Thread.sleep(20)
        }
        error("$name did not finish: ${work.getWorkInfosForUniqueWork(name).get().map { it.state }}")
    }
}

/**
 * EmbeddedPwaActivity with its page loaded as the WebView would load it: the page finishes, the
 * bridge script answers, and the page takes its end of the message channel. [send] posts a packet
 * as the page does, with the channel's nonce, and returns the app's answers to it.
 */
class Page(intent: Intent? = null) {
    val controller = Robolectric.buildActivity(EmbeddedPwaActivity::class.java, intent).setup().windowFocusChanged(true)
    val activity: EmbeddedPwaActivity = controller.get()
    val web = shadowOf(activity.web)
    val nonce: String
    private val port: RoboWebMessagePort
    private var requests = 0

    init {
        val url = web.lastLoadedUrl
        web.webViewClient.onPageStarted(activity.web, url, null)
        web.webViewClient.onPageFinished(activity.web, url)
        nonce = Regex("\\)\\(\"([0-9a-f-]{36})\"").find(web.lastEvaluatedJavascript)!!.groupValues[1]
        web.lastEvaluatedJavascriptCallback.onReceiveValue("null")
        port = web.createdPorts.last()[1]
        ShadowLooper.idleMainLooper()
    }

    fun send(packet: JSONObject, nonce: String = this.nonce): List<JSONObject> {
        val before = port.receivedMessages.size
        port.postMessage(WebMessage(packet.put("nonce", nonce).toString()))
        ShadowLooper.idleMainLooper()
        return received().drop(before).map(::JSONObject)
    }

    /** The app's answers so far; billing answers from its own threads. */
    private fun received() = port.receivedMessages.let { synchronized(it) { it.toList() } }

    /**
     * Sends a packet with an id of its own and waits, on the app's clock, up to half a minute for
     * the answer to that id; a late answer to an earlier request is not taken for it.
     */
    fun request(type: String, fields: JSONObject = JSONObject()): JSONObject {
        val id = (++requests).toString()
        send(fields.put("type", type).put("id", id))
        repeat(60) {
            received().map(::JSONObject).firstOrNull { it.optString("id") == id }?.let { return it }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        }
        error("no answer to $type")
    }
}
