/*
 * Renders the compact home-screen widgets and clears their per-widget data. render clamps the
 * host's size options for each kind, derives a scale factor, builds a CompactWidgetState from the
 * frame's selected row and pushes RemoteViews whose tap goes through open. A digest of the state,
 * the rounded-up countdown minutes and the date in NEXT_ZONE lets update skip widgets that haven't
 * changed. For that reason WidgetRenderMemo.sent follows every push, and remove forgets deleted
 * ids.
 */
package ua.callatix.pwa.parity

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.SizeF
import android.widget.RemoteViews
import java.time.Instant
import kotlin.math.sqrt
import ua.callatix.widget.next.NEXT_ZONE
import ua.callatix.widget.next.WidgetRow

object CompactWidgets {
    /**
     * Each kind holds a lookup key, a fallback width and height in dp for when the host reports
     * none, the provider class used to find its placed widgets, and a preview drawable.
     */
    enum class Kind(
        val key: String,
        val width: Float,
        val height: Float,
        val provider: Class<out AppWidgetProvider>,
        val preview: Int,
    ) {
        EVENTS(
            "events",
            200f,
            200f,
            EventsWidget::class.java,
            R.drawable.preview_events,
        ),
        STATUS(
            "status",
            360f,
            88f,
            StatusWidget::class.java,
            R.drawable.preview_status,
        ),
        MINI("mini", 88f, 88f, MiniWidget::class.java, R.drawable.preview_mini),
    }

    private fun store(c: Context) =
        c.getSharedPreferences("compact_widget_profiles", Context.MODE_PRIVATE)

    fun component(c: Context, kind: Kind) = ComponentName(c, kind.provider)

    fun ids(c: Context, kind: Kind) =
        AppWidgetManager.getInstance(c).getAppWidgetIds(component(c, kind))

    fun installed(c: Context) = Kind.values().any { ids(c, it).isNotEmpty() }

    fun kind(key: String?) = Kind.values().firstOrNull { it.key == key }

    /**
     * The widget id is both the request code and part of the data URI, so each widget gets its own
     * PendingIntent; FLAG_UPDATE_CURRENT refreshes the profile and date extras.
     */
    fun open(c: Context, id: Int, row: WidgetRow?, now: Instant): PendingIntent {
        val target = if (
            c.packageName == "ua.callatix.widget" ||
            c.packageName.endsWith(".nativepreview")
        ) {
            "ua.callatix.pwa.parity.EmbeddedPwaActivity"
        } else {
            PwaActivity::class.java.name
        }
        val intent = Intent().setClassName(c, target)
            .setAction("ua.callatix.pwa.parity.WIDGET_OPEN")
            .setData(Uri.parse("callatix-widget://open/$id/compact/${row?.id.orEmpty()}"))
            .putExtra("profile", row?.id)
            .putExtra("date", now.atZone(NEXT_ZONE).toLocalDate().toString())
        return PendingIntent.getActivity(
            c,
            id,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /**
     * Clears each deleted id's preferences and render memo so that a reused id starts without a
     * stale digest.
     */
    fun remove(c: Context, ids: IntArray) = store(c).edit().run {
        ids.forEach {
            remove("profile-$it")
            remove("scope-$it")
            WidgetRenderMemo.forget(it)
        }
        apply()
    }

    fun render(
        c: Context,
        manager: AppWidgetManager,
        id: Int,
        kind: Kind,
        frame: WidgetCache.Frame = WidgetCache.frame(c),
        now: Instant = Instant.now(),
        skipUnchanged: Boolean = false,
    ) {
        // When WidgetAccess.enforce returns true nothing else is drawn; the locked flag read next
        // forces a full redraw even when the digest matches.
        if (WidgetAccess.enforce(c, manager, id, kind.key)) return
        val wasLocked = WidgetAccess.wasLocked(c, id)
        val row = selection(frame)
        val options = manager.getAppWidgetOptions(id)
        fun sizes(minWidth: Int, minHeight: Int) = listOf(
            options.renderSize(kind, minWidth, minHeight, AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT),
            options.renderSize(kind, minWidth, minHeight, AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT),
        )
        val portrait: SizeF
        val landscape: SizeF
        val usedSizes: List<SizeF>
        val minimumWidth: Int
        val minimumHeight: Int
        // The minimum sizes are 110 by 110 dp for events, 64 by 64 for mini and 172 by 48 for
        // status; they clamp the fallback sizes and the reported sizes alike.
        if (kind == Kind.EVENTS) {
            minimumWidth = 110
            minimumHeight = 110
            val values = sizes(110, 110)
            portrait = values.first()
            landscape = values.last()
            usedSizes = options.widgetSizes(110, 110)
        } else {
            minimumWidth = if (kind == Kind.MINI) 64 else 172
            minimumHeight = if (kind == Kind.MINI) 64 else 48
            val values = sizes(minimumWidth, minimumHeight)
            portrait = values.first()
            landscape = values.last()
            usedSizes = options.widgetSizes(minimumWidth, minimumHeight)
        }
        // Scale down so the total widget area stays within the screen budget.
        val density = minOf(
            2.0,
            sqrt(
                c.resources.displayMetrics.run { widthPixels.toDouble() * heightPixels * 1.2 } /
                    usedSizes.ifEmpty { listOf(landscape, portrait) }.sumOf { it.height.toDouble() * it.width },
            ),
        ).toFloat()
        // The density above is capped at 2. For a 1080 by 2400 screen the budget is 3,110,400; a
        // single 200 by 200 size gives sqrt(77.76), about 8.8, so 2 is used, while four 800 by 800
        // sizes give sqrt(1.215), about 1.10.
        val state = WidgetViews(
            c,
            portrait,
            density,
            now,
            { _, _ -> open(c, id, row, now) },
            { open(c, id, row, now) },
        ).compactState(row)
        // Remaining milliseconds are rounded up to whole minutes and never go negative: 61,000 ms
        // left gives (61,000 + 59,999) / 60,000 = 2, and an overdue target gives 0.
        val minutes = state.countdown?.let { ((it.target - now.toEpochMilli() + 59_999) / 60_000).coerceAtLeast(0) }
        // Including minutes and the local date makes the digest change every minute while a
        // countdown runs and at midnight in NEXT_ZONE, so a skipped render never hides a stale
        // number.
        val digest = WidgetRenderMemo.key(
            c,
            options,
            kind.key,
            // The first property is left out of the digest.
            state.copy(null),
            state.label,
            row?.id,
            row?.label,
            minutes,
            now.atZone(NEXT_ZONE).toLocalDate(),
        )
        // skipUnchanged defaults to false, so callers that don't ask for skipping always redraw.
        if (skipUnchanged && !wasLocked && WidgetRenderMemo.unchanged(id, digest)) return
        val pending = open(c, id, row, now)
        // From Android 12, when the host reported sizes, each size gets its own view and the
        // launcher picks one; otherwise a landscape and portrait pair is sent.
        val remote = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && usedSizes.isNotEmpty()) {
            buildMap {
                for (size in usedSizes) put(
                    size,
                    renderView(density, now, kind, state, pending, c, size),
                )
            }.let { RemoteViews(it) }
        } else {
            RemoteViews(
                renderOriented(c, density, now, kind, state, pending, Configuration.ORIENTATION_LANDSCAPE, landscape),
                renderOriented(c, density, now, kind, state, pending, Configuration.ORIENTATION_PORTRAIT, portrait),
            )
        }
        manager.updateAppWidget(id, remote)
        // The digest is recorded only after the update is sent, so if the update fails the
        // previous digest stays and the next pass retries.
        WidgetRenderMemo.sent(id, digest)
    }

    internal fun selection(frame: WidgetCache.Frame) = frame.selected

    /**
     * runCatching keeps one failing widget from stopping the rest.
     */
    fun update(c: Context, manager: AppWidgetManager, frame: WidgetCache.Frame, now: Instant) {
        Kind.values().forEach { kind ->
            ids(c, kind).forEach { runCatching { render(c, manager, it, kind, frame, now, true) } }
        }
    }

    /**
     * Keeps sizes whose sides both fall between the minimum and 800 dp, removes duplicates and
     * caps the list at 16. Before Android 12 the list is empty, so render falls back to the
     * orientation pair.
     */
    private fun Bundle.widgetSizes(minWidth: Int, minHeight: Int): List<SizeF> {
        fun outside(width: Float, height: Float): Boolean {
            return width !in minWidth.toFloat()..800f ||
                height !in minHeight.toFloat()..800f
        }
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            getParcelableArrayList<SizeF>("appWidgetSizes").orEmpty()
                .filterNot { outside(it.width, it.height) }
                .distinct()
                .take(16)
        } else emptyList()
    }

    /**
     * Reads one dp option, falling back to the kind's default and clamping into the range from the
     * minimum to 800: a mini reporting width 40 becomes 64, and a missing height becomes 88.
     */
    private fun Bundle.renderSize(
        kind: Kind,
        minWidth: Int,
        minHeight: Int,
        widthKey: String,
        heightKey: String,
    ): SizeF {
        return SizeF(
            getInt(widthKey, kind.width.toInt()).coerceIn(minWidth, 800).toFloat(),
            getInt(heightKey, kind.height.toInt()).coerceIn(minHeight, 800).toFloat(),
        )
    }

    private fun renderView(
        widgetDensity: Float,
        now: Instant,
        kind: Kind,
        state: CompactWidgetState,
        pending: PendingIntent,
        context: Context,
        size: SizeF,
    ): RemoteViews {
        return CompactWidgetViews(
            context,
            size,
            widgetDensity,
            now,
        ).render(kind, state, pending).views
    }

    private fun renderOriented(
        context: Context,
        widgetDensity: Float,
        now: Instant,
        kind: Kind,
        state: CompactWidgetState,
        pending: PendingIntent,
        orientation: Int,
        size: SizeF,
    ): RemoteViews {
        // A copied configuration with the orientation overridden lets resources resolve
        // orientation-qualified values without changing the context's own configuration.
        val configuration = Configuration(context.resources.configuration).apply {
            this.orientation = orientation
        }
        return renderView(
            widgetDensity,
            now,
            kind,
            state,
            pending,
            context.createConfigurationContext(configuration),
            size,
        )
    }

}
