/*
 * Keeps the app's home-screen widgets (detailed, compact and dial) drawn from one cached frame of
 * rows, with update() as the main entry. update() loads the frame once, settles access and refresh
 * state, and renders every widget with skipUnchanged set, so WidgetRenderMemo drops redraws whose
 * key has not changed. Per-widget page and dial pins live in the private "android_widget_pages"
 * preferences, keyed by widget id, and remove() clears them. tick() ends each update by keeping a
 * minute alarm and a runtime clock receiver alive only while some widget is installed. That
 * receiver calls update() again, which closes the loop.
 */
package ua.callatix.pwa.parity

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.util.SizeF
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import ua.callatix.widget.next.NEXT_ZONE
import ua.callatix.widget.next.WidgetRow
import java.time.Instant
import kotlin.math.sqrt

object HomeWidgets {
    const val OPEN = "ua.callatix.pwa.parity.WIDGET_OPEN"
    const val PAGE = "ua.callatix.pwa.parity.WIDGET_PAGE"
    const val DIAL_PAGE = "ua.callatix.pwa.parity.DIAL_PAGE"
    const val TICK = "ua.callatix.pwa.parity.WIDGET_TICK"
    /**
     * Every PendingIntent below uses the widget id as its request code and a distinct data URI.
     * Intent matching compares data but not extras, so each id, delta or slot gets its own
     * PendingIntent. FLAG_UPDATE_CURRENT then only refreshes the extras of that same one.
     */
    private const val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT

    /**
     * Holds the single registration made on the application context; null means nothing is
     * registered.
     */
    private var clockReceiver: BroadcastReceiver? = null
    /**
     * Calling it with on=true when a receiver is already registered does nothing, so repeated
     * ticks never stack receivers. Unregistering is wrapped in runCatching because
     * unregisterReceiver throws if the receiver is no longer registered. ACTION_TIME_TICK is only
     * delivered to receivers registered at runtime, which is why this is not done in the manifest.
     */
    private fun watchClock(c: Context, on: Boolean) {
        val app = c.applicationContext
        if (!on) {
            clockReceiver?.let { runCatching { app.unregisterReceiver(it) } }
            clockReceiver = null
            return
        }
        if (clockReceiver != null) return
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                update(context)
            }
        }
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_TIME_TICK)
            addAction(Intent.ACTION_TIME_CHANGED)
            addAction(Intent.ACTION_TIMEZONE_CHANGED)
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        ContextCompat.registerReceiver(app, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        clockReceiver = receiver
    }

    private fun ids(c: Context, detailed: Boolean) = AppWidgetManager.getInstance(c).getAppWidgetIds(component(c, detailed))
    private fun pages(c: Context) = c.getSharedPreferences("android_widget_pages", Context.MODE_PRIVATE)
    /**
     * The delta in the URI keeps the previous and next buttons of one widget from collapsing into
     * a single PendingIntent.
     */
    private fun changeIntent(context: Context, appWidgetId: Int, delta: Int) = PendingIntent.getBroadcast(
        context,
        appWidgetId,
        Intent(PAGE).setComponent(component(context, true)).setData(Uri.parse("callatix-widget://control/$appWidgetId/$delta"))
            .putExtra("widget", appWidgetId).putExtra("delta", delta),
        flags
    )

    private fun openIntent(context: Context, appWidgetId: Int, activityName: String, date: String, profile: String, slot: Int): PendingIntent = PendingIntent.getActivity(
        context,
        appWidgetId,
        Intent()
            .setClassName(context, activityName)
            .setAction(OPEN)
            .setData(Uri.parse("callatix-widget://open/$appWidgetId/$slot"))
            .putExtra("profile", profile)
            .putExtra("date", date),
        flags
    )

    /**
     * Only the lower bound is enforced here: page 0 with delta -1 stays 0. A page past the last
     * one is clamped by render, which also writes the clamped value back.
     */
    fun changePage(c: Context, appWidgetId: Int, delta: Int) {
        val prefs = pages(c)
        val page = (prefs.getInt("page-$appWidgetId", 0) + delta).coerceAtLeast(0)
        prefs.edit().putInt("page-$appWidgetId", page).apply()
        val manager = AppWidgetManager.getInstance(c)
        render(c, manager, appWidgetId, detailed = true)
    }

    /**
     * Inside the "ua.callatix.widget" package the providers are addressed by fixed class names;
     * elsewhere this module's DetailedWidget and CompactWidget are used.
     */
    fun component(c: Context, detailed: Boolean): ComponentName {
        val name = if (c.packageName == "ua.callatix.widget") {
            if (detailed) "ua.callatix.widget.CallatixWidget" else "ua.callatix.widget.CompactWidget"
        } else {
            if (detailed) DetailedWidget::class.java.name else CompactWidget::class.java.name
        }
        return ComponentName(c, name)
    }

    fun dialComponent(c: Context) = ComponentName(c, DialWidget::class.java)
    internal fun dialIds(c: Context) = AppWidgetManager.getInstance(c).getAppWidgetIds(dialComponent(c))
    /**
     * Row pinned on a dial widget. Falls back to the current selection (and clears the pin) when
     * nothing valid is pinned or the selection has changed since the pin was stored.
     */
    internal fun dialSelection(c: Context, appWidgetId: Int, frame: WidgetCache.Frame): WidgetRow? {
        // Without a current selection there is nothing to fall back to, so it returns null and
        // leaves the stored pin untouched.
        val fallback = frame.selected ?: return null
        val prefs = pages(c)
        val selected = frame.row(prefs.getString("dial-$appWidgetId", null))
        val active = frame.row(prefs.getString("dial-active-$appWidgetId", null))
        if (selected != null && active?.id == fallback.id) return selected
        prefs.edit().remove("dial-$appWidgetId").remove("dial-active-$appWidgetId").apply()
        return fallback
    }

    private fun dialChangeIntent(context: Context, appWidgetId: Int, delta: Int) = PendingIntent.getBroadcast(
        context,
        appWidgetId,
        Intent(DIAL_PAGE).setComponent(dialComponent(context)).setData(Uri.parse("callatix-widget://dial/$appWidgetId/$delta")).putExtra("widget", appWidgetId).putExtra("delta", delta),
        flags
    )

    /**
     * Ignores ids that belong to another provider and any delta other than -1 or 1. Paging needs
     * at least two rows.
     */
    fun changeDialPage(c: Context, appWidgetId: Int, delta: Int) {
        val manager = AppWidgetManager.getInstance(c)
        if (manager.getAppWidgetInfo(appWidgetId)?.provider != dialComponent(c) ||
            delta !in listOf(-1, 1)
        ) return
        val frame = WidgetCache.frame(c)
        if (frame.rows.size < 2) return
        val current = dialSelection(c, appWidgetId, frame)
        // Wraps around both ends. With 3 rows, index 2 plus 1 gives floorMod(3, 3) = 0, and index
        // 0 minus 1 gives 2.
        val next = Math.floorMod(frame.rows.indexOf(current) + delta, frame.rows.size)
        pages(c).edit()
            .putString("dial-$appWidgetId", frame.rows[next].id)
            .putString("dial-active-$appWidgetId", frame.selected?.id)
            .apply()
        renderDial(c, manager, appWidgetId, frame, fullUpdate = false)
    }

    /**
     * True if any detailed, compact, dial or CompactWidgets widget exists. tick uses this to
     * decide whether the alarm and clock receiver stay alive.
     */
    fun installed(c: Context) = ids(c, true).isNotEmpty() || ids(c, false).isNotEmpty() ||
        dialIds(c).isNotEmpty() || CompactWidgets.installed(c)
    fun preview(c: Context, kind: String): RemoteViews {
        val choice = WidgetChoice.find(kind) ?: throw IllegalArgumentException("Unknown widget kind")
        return RemoteViews(c.packageName, R.layout.widget_preview).apply {
            setImageViewResource(R.id.widget_preview_image, choice.preview)
        }
    }
    fun remove(c: Context, ids: IntArray) {
        val edit = pages(c).edit()
        ids.forEach {
            edit.remove("page-$it").remove("dial-$it").remove("dial-active-$it")
            // Also drops the memo, so a reused id is never skipped against a stale key.
            WidgetRenderMemo.forget(it)
        }
        edit.apply()
    }

    fun render(
        c: Context,
        manager: AppWidgetManager,
        appWidgetId: Int,
        detailed: Boolean,
        frame: WidgetCache.Frame = WidgetCache.frame(c),
        now: Instant = Instant.now(),
        skipUnchanged: Boolean = false
    ) {
        // A true result from enforce means this widget is not drawn here at all.
        if (WidgetAccess.enforce(c, manager, appWidgetId, if (detailed) "detailed" else "compact")) return
        val hadLock = WidgetAccess.wasLocked(c, appWidgetId)
        // Four rows per page. For example, 9 rows give (8)/4 = 2, so pages 0 to 2; 0 or 1 row give
        // only page 0.
        val maxPage = (frame.rows.size - 1).coerceAtLeast(0) / 4
        val pager = pages(c)
        val key = "page-$appWidgetId"
        // Keep the stored page within the pages the current rows fill.
        val page = pager.getInt(key, 0).coerceIn(0, maxPage).also {
            if (it != pager.getInt(key, 0)) pager.edit().putInt(key, it).apply()
        }
        val options = manager.getAppWidgetOptions(appWidgetId)
        // The row's snapshot enters the key as JSON text instead of the object itself.
        val renderKey = WidgetRenderMemo.key(
            c,
            options,
            detailed,
            page,
            frame.active,
            frame.weather,
            frame.rows.map { row -> WidgetTimeline(row, now).let { listOf(row.copy(snapshot = null), row.snapshot?.json?.toString(), it.state().copy(null), it.reference, it.cells) } },
            now.epochSecond / 60
        )
        // When WidgetAccess.wasLocked reports true, the widget is redrawn even if the key matches.
        if (skipUnchanged && !hadLock && WidgetRenderMemo.unchanged(appWidgetId, renderKey)) return
        val base = if (detailed) 320 else 184
        // Portrait uses the minimum width with the maximum height, and landscape uses the maximum
        // width with the minimum height. Widths are clamped to 172..800 and heights to 82..800.
        // Missing options default to 300 wide and 320 (detailed) or 184 (compact) high.
        val portraitWidth = options.getInt("appWidgetMinWidth", 300).coerceIn(172, 800).toFloat()
        val portraitHeight = options.getInt(
            "appWidgetMaxHeight",
            base
        ).coerceIn(82, 800).toFloat()
        val landscapeWidth = options.getInt("appWidgetMaxWidth", 300).coerceIn(172, 800).toFloat()
        val landscapeHeight = options.getInt("appWidgetMinHeight", base).coerceIn(82, 800).toFloat()
        // Reported sizes exist only from API 31. Out-of-range ones are dropped, duplicates
        // removed, and at most 16 kept.
        val responsiveSizes = if (Build.VERSION.SDK_INT >= 31) {
            options.getParcelableArrayList<SizeF>("appWidgetSizes").orEmpty()
                .filter { it.width in 172f..800f && it.height in 82f..800f }.distinct().take(16)
        } else emptyList()
        val landscape = SizeF(landscapeWidth, landscapeHeight)
        val portrait = SizeF(portraitWidth, portraitHeight)
        val sizes = responsiveSizes.ifEmpty { listOf(landscape, portrait) }
        val metrics = c.resources.displayMetrics
        // Scale by the display area relative to the total widget area, capped at 2x.
        val capacity = (if (detailed) 0.75 else 1.0) * metrics.widthPixels * metrics.heightPixels /
            sizes.sumOf { it.width.toDouble() * it.height }
        val displayScale = minOf(2.0, sqrt(capacity)).toFloat()
        // Date in NEXT_ZONE, sent as the "date" extra when a widget opens the activity.
        val today = now.atZone(NEXT_ZONE).toLocalDate().toString()
        val activityName = if (c.packageName == "ua.callatix.widget" || c.packageName.contains(".nativepreview")) {
            "ua.callatix.pwa.parity.EmbeddedPwaActivity"
        } else {
            PwaActivity::class.java.name
        }
        // views and viewsPortrait force the configuration orientation, so orientation-qualified
        // resources apply to each variant.
        fun forSize(context: Context, size: SizeF) =
            WidgetViews(context, size, displayScale, now, { open, slot -> openIntent(c, appWidgetId, activityName, today, open, slot) }, { dir -> changeIntent(c, appWidgetId, dir) }).render(frame, detailed, page)
        fun views(context: Context, size: SizeF) =
            forSize(context.createConfigurationContext(Configuration(context.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE }), size)
        fun viewsPortrait(context: Context, size: SizeF) =
            forSize(context.createConfigurationContext(Configuration(context.resources.configuration).apply { orientation = Configuration.ORIENTATION_PORTRAIT }), size)
        // A size map is used when sizes were reported on API 31+. Otherwise the pre-31
        // landscape/portrait pair is built.
        val out = if (Build.VERSION.SDK_INT >= 31 && responsiveSizes.isNotEmpty()) {
            RemoteViews(responsiveSizes.associateWith { size -> forSize(c, size) })
        } else RemoteViews(views(c, landscape), viewsPortrait(c, portrait))
        manager.updateAppWidget(appWidgetId, out)
        // The key is recorded only after updateAppWidget has returned.
        WidgetRenderMemo.sent(appWidgetId, renderKey)
    }
    /**
     * The dial always uses a fixed 1.5 scale. Its size comes from the minimum width and maximum
     * height, both clamped to 172..800, with defaults 320 and 340.
     */
    fun renderDial(c: Context, manager: AppWidgetManager, appWidgetId: Int, frame: WidgetCache.Frame = WidgetCache.frame(c), now: Instant = Instant.now(), fullUpdate: Boolean = true, skipUnchanged: Boolean = false) {
        if (WidgetAccess.enforce(c, manager, appWidgetId, "dial")) return
        val hadLock = WidgetAccess.wasLocked(c, appWidgetId)
        val options = manager.getAppWidgetOptions(appWidgetId)
        val minWidth = options.getInt("appWidgetMinWidth", 320).coerceIn(172, 800).toFloat()
        val maxHeight = options.getInt(
            "appWidgetMaxHeight",
            340
        ).coerceIn(172, 800).toFloat()
        val row = dialSelection(c, appWidgetId, frame)
        // Row ids are in the key, so adding, removing or reordering rows redraws the dial even
        // when its own row is unchanged.
        val renderKey = WidgetRenderMemo.key(c, options, "dial", row?.copy(snapshot = null), row?.snapshot?.json, frame.rows.map { it.id }, frame.active, row?.let { WidgetTimeline(it, now).state().copy(null) }, now.epochSecond / 60)
        if (skipUnchanged && !hadLock && WidgetRenderMemo.unchanged(appWidgetId, renderKey)) return
        manager.updateAppWidget(
            appWidgetId,
            WidgetViews(c, SizeF(minWidth, maxHeight), 1.5f, now, { _, _ -> CompactWidgets.open(c, appWidgetId, row, now) }, { delta -> dialChangeIntent(c, appWidgetId, delta) }).dial(row, frame.rows.size > 1, true)
        )
        WidgetRenderMemo.sent(appWidgetId, renderKey)
    }

    fun tick(c: Context) {
        val manager = c.getSystemService(AlarmManager::class.java)
        val intent = Intent(TICK).setComponent(component(c, true))
        val installed = installed(c)
        watchClock(c, installed)
        // FLAG_NO_CREATE returns null when no alarm intent with request code 170 exists.
        // Cancellation therefore only happens when one was scheduled.
        if (!installed) {
            val pending = PendingIntent.getBroadcast(
                c,
                170,
                intent,
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
            )
            if (pending != null) {
                manager.cancel(pending)
                pending.cancel()
            }
            return
        }
        val minute = 60_000L
        // Aims at the next wall-clock minute boundary on the elapsed clock. If currentTimeMillis %
        // 60000 is 42,000, the alarm is set 18,000 ms ahead. ELAPSED_REALTIME does not wake the
        // device, and set() may deliver late.
        val nextElapsed = SystemClock.elapsedRealtime() + minute -
            (System.currentTimeMillis() % minute)
        manager.set(
            AlarmManager.ELAPSED_REALTIME,
            nextElapsed,
            PendingIntent.getBroadcast(c, 170, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        )
    }

    fun update(c: Context) {
        val manager = AppWidgetManager.getInstance(c)
        val frame = WidgetCache.frame(c)
        // Logout and paid-provider state are settled before drawing, so enforce and wasLocked see
        // current values.
        WidgetLogout.restoreForRows(c, frame)
        WidgetAccess.reconcilePaidProviders(c)
        val now = Instant.now()
        WidgetRefresh.requestIfDue(c, frame, now.toEpochMilli())
        for (detailed in listOf(true, false)) {
            for (id in ids(c, detailed)) {
                // Each widget renders inside runCatching, so one failing id does not stop the
                // others.
                runCatching { render(c, manager, id, detailed, frame, now, skipUnchanged = true) }
            }
        }
        for (id in dialIds(c)) runCatching { renderDial(c, manager, id, frame, now, skipUnchanged = true) }
        CompactWidgets.update(c, manager, frame, now)
        // Runs last, so every update re-arms or tears down the alarm and clock receiver to match
        // whether any widget is still installed.
        tick(c)
    }
}
