/*
 * Builds the detailed home-screen widget as RemoteViews: a header with the address count, weather,
 * refresh and paging controls, then one row per saved address with a day-long outage chart and a
 * shared hour axis. render first fills in all the text, visibility and click targets. It then
 * inflates and measures that RemoteViews locally to learn the real body size. Only then does it
 * draw the axis, track and marker bitmaps at that size. metrics decides each row's layout and
 * minimum height before row builds it, and render uses those minimums to choose between drawing
 * charts and showing a prompt to enlarge the widget. Every time-of-day position is computed in
 * KYIV_ZONE from the real start and end instants of the day.
 */
package ua.callatix.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.net.Uri
import android.text.SpannableString
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.util.SizeF
import android.util.TypedValue
import android.view.View
import android.view.View.MeasureSpec
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.TextView

import androidx.core.graphics.createBitmap
import androidx.core.net.toUri

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter

import kotlin.math.ceil
import kotlin.math.roundToInt

import ua.callatix.widget.core.Category
import ua.callatix.widget.core.KYIV_ZONE
import ua.callatix.widget.core.OutageKind
import ua.callatix.widget.core.ScheduleLabels
import ua.callatix.widget.core.Snapshot
import ua.callatix.widget.core.Timeline

object DetailedWidget {
    /**
     * Read once when the object is initialised and shared by every render and every bitmap drawn
     * afterwards.
     */
    private val colors = Palette.app()
    data class Row(val profile: AddressProfile, val snapshot: Snapshot)

    /**
     * One Row per entry of AddressProfiles.snapshots, in the order that call returns them; each
     * pair is split into profile and snapshot.
     */
    fun rows(context: Context, now: Instant): List<Row> =
        AddressProfiles(context).snapshots(now).map { Row(it.first, it.second) }

    /**
     * Converts dp to whole pixels with the display density, rounding to nearest; for example, 8dp
     * at density 2.625 gives 21px.
     */
    private fun dp(context: Context, value: Float): Int = (value * context.resources.displayMetrics.density).roundToInt()
    /**
     * Inflates the RemoteViews into a throwaway FrameLayout and then measures and lays it out, so
     * that child views report real width and height. Width is always EXACTLY and is at least 1. A
     * null height measures as UNSPECIFIED, letting the content choose its own height.
     */
    private fun measure(context: Context, rv: RemoteViews, width: Int, height: Int? = null): View = rv.apply(context, FrameLayout(context)).also {
        it.measure(MeasureSpec.makeMeasureSpec(width.coerceAtLeast(1), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height ?: 0, if (height == null) MeasureSpec.UNSPECIFIED else MeasureSpec.EXACTLY))
        it.layout(0, 0, it.measuredWidth, it.measuredHeight)
    }

    /**
     * Produces the one-line action text under an address. Checks run in this order: stale or
     * incomplete data, then an outage in progress, then the next planned outage, then whether
     * today is known.
     */
    fun status(snapshot: Snapshot, now: Instant): String {
        if (!snapshot.isCompleteAndFresh(now)) return if (snapshot.openEmergency(now)) "Час відновлення уточнюється" else "Стан невідомий"
        val active = snapshot.allEvents().filter { it.start <= now && (it.end == null || it.end > now) }
        if (active.isNotEmpty()) {
            // After the open-ended check below returns, every active event has an end, so restored
            // is non-null wherever the !! is used.
            var restored = active.mapNotNull { it.end }.maxOrNull()
            var restoredIsApproximate = active.any { it.plannedEnd }
            if (active.any { it.end == null }) return "Час відновлення уточнюється"
            // Outages that start before power returns push the restore time further.
            snapshot.allEvents().asSequence().filter { it.start > now }.takeWhile { it.start <= restored!! }.forEach {
                // A chained outage with no end makes the restore time unknown, just as an
                // open-ended active outage does.
                if (it.end == null) return "Час відновлення уточнюється"
                restored = maxOf(restored!!, it.end)
                restoredIsApproximate = restoredIsApproximate || it.plannedEnd
            }
            // The approximate sign is added when any active or chained event has plannedEnd set.
            return "Увімкнути світло " + (if (restoredIsApproximate) "≈ " else "") + whenTime(restored!!, now)
        }
        // When nothing is active, the start of Timeline.nextOutage is shown, even if it falls on a
        // later day.
        Timeline.nextOutage(snapshot, now)?.let { return "Вимкнути світло ${whenTime(it.start, now)}" }
        val today = now.atZone(KYIV_ZONE).toLocalDate()
        // The no-outages text is used only when snapshot.knownDay confirms today's schedule;
        // otherwise the state is shown as unknown.
        return if (snapshot.knownDay(today, now)) "Без відключень до кінця дня" else "Стан невідомий"
    }

    /**
     * Adds a day prefix to Presentation.time. For a time on the same KYIV_ZONE day it gives just
     * the time. For the next day it adds the tomorrow word, and for any other day, earlier ones
     * included, it adds the dd.MM date, for example 07.03.
     */
    private fun whenTime(at: Instant, now: Instant): String {
        val day = at.atZone(KYIV_ZONE).toLocalDate()
        val today = now.atZone(KYIV_ZONE).toLocalDate()
        val word = when (day) {
            today -> "о "
            today.plusDays(1) -> "завтра о "
            else -> "${day.format(DateTimeFormatter.ofPattern("dd.MM"))} о "
        }
        return word + Presentation.time(at)
    }

    /**
     * A label from ScheduleLabels.contextKind wins whenever one exists. The fallbacks only
     * separate stale data, a known quiet day and everything else.
     */
    fun header(snapshot: Snapshot, now: Instant): String = with(ScheduleLabels) {
        val today = now.atZone(KYIV_ZONE).toLocalDate()
        contextKind(today, snapshot, now)?.label ?: when {
            !snapshot.isCompleteAndFresh(now) -> "Стан невідомий"
            snapshot.knownDay(today, now) -> "Без відключень"
            else -> "Стан невідомий"
        }
    }

    /**
     * The data URI carries the profile id (or active), the screen and the date. Intents that
     * differ in data do not match each other, so several PendingIntents with request code 0 stay
     * separate instead of one overwriting another's extras.
     */
    private fun pending(context: Context, profile: AddressProfile?, screen: String, date: LocalDate): PendingIntent {
        val intent = Intent(context, MainActivity::class.java)
            .setAction("ua.callatix.widget.OPEN_PROFILE")
            .setData("callatix://widget/${profile?.id ?: "active"}/$screen/$date".toUri())
            .putExtra("screen", screen).putExtra("date", date.toString())
            .putExtra("profile_id", profile?.id)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        return PendingIntent.getActivity(context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * Returns the whole widget tree. Its text and bitmap sizes come from size, in dp, and from
     * resolution, which is clamped and then turned into a bitmap scale. The default widgetId is
     * passed to WidgetPages.page and into the page intents unchanged.
     */
    fun render(context: Context, size: SizeF, resolution: Float, now: Instant, widgetId: Int = AppWidgetManager.INVALID_APPWIDGET_ID,
    ): RemoteViews {
        val sizing = WidgetSizing.forSize(size)
        val widget = RemoteViews(context.packageName,
            if (sizing.short) R.layout.widget_detailed_compact else R.layout.widget_detailed)
        // Each view id is paired with two point sizes, which are passed to sizing.textPx as its
        // two size arguments.
        listOf(R.id.detail_heading to (20f to 14f), R.id.detail_weather to (24f to 16f), R.id.detail_empty to (14f to 11f),
            R.id.detail_legend to (12f to 10f), R.id.detail_legend_stacked to (12f to 10f),
            R.id.detail_refresh to (12f to 10f), R.id.detail_refresh_stacked to (12f to 10f)
        ).forEach { (id, values) -> widget.setTextViewTextSize(id, TypedValue.COMPLEX_UNIT_PX,
            sizing.textPx(context, values.first, values.second)) }
        val all = rows(context, now)
        val activeBinding = OutageRepository(context).binding()
        // The active profile is the first row whose binding equals the binding stored in
        // OutageRepository; it is null when no row matches.
        val activeProfile = all.firstOrNull { it.profile.binding == activeBinding }?.profile
        val pageLimit = 4
        // Paging is turned on only above four addresses. Example: with 9 addresses, page 2 drops 8
        // rows and shows the last one alone.
        val multiple = all.size > pageLimit
        val page = WidgetPages.page(context, widgetId, all.size)
        val visibleRows = all.drop(page * pageLimit).take(pageLimit)
        val activeRow = all.firstOrNull { it.profile.id == activeProfile?.id }
        val activeSnapshot = activeRow?.snapshot ?: Snapshot(emptyMap(), Category.entries.toSet())
        val today = now.atZone(KYIV_ZONE).toLocalDate()
        widget.setTextViewText(R.id.detail_heading, "Мої адреси · ${all.size}")
        widget.setContentDescription(R.id.detail_heading, "Мої адреси. Збережено: ${all.size}. Відкрити застосунок")
        widget.setOnClickPendingIntent(R.id.detail_heading, pending(context, activeProfile, "home", today))
        val weather = WeatherRepository(context).snapshotFor(activeProfile?.binding)
        // A stale weather reading keeps its icon and temperature but gets a trailing mark. Having
        // no reading at all shows a dash placeholder.
        val weatherText = weather?.let {
            "${WeatherDisplay.icon(it.weatherCode, it.isDay)} ${WeatherDisplay.temperature(it.temperatureC)}" +
                if (it.isFresh(now)) "" else " !"
        } ?: "—°"
        widget.setTextViewText(R.id.detail_weather, weatherText)
        widget.setContentDescription(R.id.detail_weather, "Погода активної адреси. $weatherText" +
            if (weather != null && !weather.isFresh(now)) ". Дані застарілі" else "")
        widget.setOnClickPendingIntent(R.id.detail_weather, pending(context, activeProfile, "weather", today))
        // Request code 2 keeps this broadcast apart from the page broadcasts, which use request
        // code 0 and differ by data.
        val refresh = PendingIntent.getBroadcast(context, 2,
            Intent(context, CallatixWidget::class.java).setAction("ua.callatix.widget.REFRESH"),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        widget.setOnClickPendingIntent(R.id.detail_refresh, refresh)
        val refreshText = when {
            RefreshWorker.running(context) -> "↻ Триває…"
            !RefreshWorker.online(context) -> "↻ Без мережі"
            else -> "↻ Оновити"
        }
        // The short layout shows only the icon, but the content description below still uses the
        // full status text.
        widget.setTextViewText(R.id.detail_refresh, if (sizing.short) "↻" else refreshText)
        widget.setContentDescription(R.id.detail_refresh, refreshText + ". Оновити всі адреси та погоду активної адреси")
        widget.setViewVisibility(R.id.detail_footer_row, View.VISIBLE)
        widget.setViewVisibility(R.id.detail_legend_stacked, View.GONE)
        widget.setViewVisibility(R.id.detail_refresh_stacked, View.GONE)
        // When paging is on, the inline refresh button is hidden so the pager can take its place
        // in the footer.
        widget.setViewVisibility(R.id.detail_refresh, if (multiple) View.GONE else View.VISIBLE)
        widget.setViewVisibility(R.id.detail_pager, if (multiple) View.VISIBLE else View.GONE)
        // The previous and next buttons aim at page minus 1 and page plus 1. A target outside 0
        // until WidgetPages.count is disabled: it is dimmed to alpha 64 and gets a null click.
        listOf(R.id.detail_previous to page - 1, R.id.detail_next to page + 1).forEach { (id, target) ->
            val enabled = multiple && target in 0 until WidgetPages.count(all.size)
            widget.setBoolean(id, "setEnabled", enabled)
            widget.setInt(id, "setImageAlpha", if (enabled) 255 else 64)
            widget.setContentDescription(id, "${if (id == R.id.detail_previous) "Попередні адреси" else "Наступні адреси"}. " +
                "Сторінка ${page + 1} із ${WidgetPages.count(all.size)}")
            // Putting widgetId and the target page into the data URI keeps each button's
            // PendingIntent distinct across widgets and pages.
            val intent = Intent(context, CallatixWidget::class.java).setAction("ua.callatix.widget.PAGE")
                .setData("callatix://widget/$widgetId/page/$target".toUri())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId).putExtra("page", target)
            widget.setOnClickPendingIntent(id, if (enabled)
                PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE) else null)
        }
        val currentKind = with(ScheduleLabels) { visibleRows.map { it.snapshot }.currentOrNextKind(now) }
        // Only the rows on the current page decide the legend's kind. When none have a current or
        // next kind, HOURLY is used.
        val visibleKind = currentKind ?: OutageKind.HOURLY
        val legend = WidgetStyle.legend(listOf(visibleKind.category), listOf(visibleKind))
        widget.setTextViewText(R.id.detail_legend, legend)
        val fittingPaint = Paint().apply { textSize = sizing.textPx(context, 12f, 10f) }
        // This estimates the footer width as legend text plus refresh text plus an 8dp gap.
        val oneLineLegend = fittingPaint.measureText(legend.toString()) +
            fittingPaint.measureText(refreshText) + dp(context, 8f)
        // Example: a 250dp widget allows 226dp (converted to px). A wider footer is split into the
        // stacked legend and refresh views, but only on a single page in the regular layout.
        if (!multiple && !sizing.short && oneLineLegend > dp(context, size.width - 24)) {
            widget.setViewVisibility(R.id.detail_footer_row, View.GONE)
            widget.setViewVisibility(R.id.detail_legend_stacked, View.VISIBLE)
            widget.setTextViewText(R.id.detail_legend_stacked, legend)
            widget.setViewVisibility(R.id.detail_refresh_stacked, View.VISIBLE)
            widget.setTextViewText(R.id.detail_refresh_stacked, refreshText)
            widget.setOnClickPendingIntent(R.id.detail_refresh_stacked, refresh)
            widget.setContentDescription(R.id.detail_refresh_stacked, refreshText + ". Оновити всі адреси та погоду активної адреси")
        }
        val legendDescription = "Світло є. Світла немає: ${currentKind?.label ?: "зразок позначення"}. Штрихування — невідомі дані"
        widget.setContentDescription(R.id.detail_legend, legendDescription)
        widget.setContentDescription(R.id.detail_legend_stacked, legendDescription)

        // Measuring has to come after every text and visibility change above, because the stacked
        // footer changes how tall detail_body ends up.
        val measured = measure(context, widget, dp(context, size.width), dp(context, size.height))
        val body = measured.findViewById<View>(R.id.detail_body)
        val width = body.width.coerceAtLeast(1)
        // Resolution is clamped to 0.1 through 2, then divided by density, so bitmaps are drawn at
        // resolution pixels per dp. Example: resolution 2 at density 2.625 gives a scale of about
        // 0.76.
        val bitmapScale = resolution.coerceIn(0.1f, 2f) / context.resources.displayMetrics.density
        val axisTextPx = sizing.textPx(context, 11f, 9f)
        // The axis is one text line tall (descent minus ascent, rounded up) plus 3dp; the rows get
        // whatever height of the body is left.
        val axisHeight = Paint().apply { textSize = axisTextPx }.run {
            ceil((fontMetrics.descent - fontMetrics.ascent)).toInt() + dp(context, 3f)
        }
        widget.setInt(R.id.detail_axis, "setMaxHeight", axisHeight)
        widget.setImageViewBitmap(R.id.detail_axis, axis(context, width, axisHeight, bitmapScale, today, axisTextPx))
        val rowsHeight = (body.height - axisHeight).coerceAtLeast(1)
        // These lines set the default state: rows and axis shown, list and empty text hidden. The
        // branches below then override parts of it.
        widget.removeAllViews(R.id.detail_rows)
        widget.setViewVisibility(R.id.detail_rows, View.VISIBLE)
        widget.setViewVisibility(R.id.detail_list, View.GONE)
        widget.setViewVisibility(R.id.detail_empty, View.GONE)
        widget.setTextViewText(R.id.detail_empty, "Додайте адресу")
        widget.setViewVisibility(R.id.detail_axis, View.VISIBLE)
        // With no addresses, the empty text opens the home screen for the active profile (profile
        // null), and no rows are added.
        if (all.isEmpty()) {
            widget.setViewVisibility(R.id.detail_empty, View.VISIBLE)
            widget.setOnClickPendingIntent(R.id.detail_empty, pending(context, null, "home", today))
            return widget
        }
        // Metrics are computed for every address, not only the visible ones, so an address on
        // another page can also trigger the enlarge prompt.
        val metrics = all.map { metrics(context, it, width, now, sizing) }
        // The height is split over at most four rows. Example: 300px with 6 addresses gives 75px
        // per row, and with 2 addresses 150px.
        val rowHeight = rowsHeight / minOf(pageLimit, all.size)
        // If any row's minimum height is more than the row height, no charts are drawn. The prompt
        // to enlarge replaces the rows and axis and has no click action.
        for (metric in metrics) if (metric.minimum > rowHeight) {
            widget.setViewVisibility(R.id.detail_rows, View.GONE)
            widget.setViewVisibility(R.id.detail_empty, View.VISIBLE)
            widget.setTextViewText(R.id.detail_empty, "Збільште віджет, щоб бачити графіки")
            widget.setOnClickPendingIntent(R.id.detail_empty, null)
            widget.setViewVisibility(R.id.detail_axis, View.GONE)
            return widget
        }
        // Indexing with page times pageLimit plus index matches each visible row to its entry in
        // the full metrics list. The first and last flags control where the marker line starts and
        // ends.
        visibleRows.forEachIndexed { index, item ->
            widget.addView(R.id.detail_rows, row(context, item, width, rowHeight, bitmapScale, now,
                index == 0, index == visibleRows.lastIndex, false, metrics[page * pageLimit + index], sizing))
        }
        return widget
    }

    /**
     * Picks the stacked or side-by-side row layout and fills in the name, queue and status text
     * with their sizes. A blank profile name falls back to the binding address.
     */
    private fun base(context: Context, row: Row, stacked: Boolean, now: Instant, sizing: WidgetSizing): RemoteViews {
        val rv = RemoteViews(context.packageName,
            if (stacked) R.layout.widget_address_stacked else R.layout.widget_address_row)
        rv.setTextViewTextSize(R.id.address_name, TypedValue.COMPLEX_UNIT_PX, sizing.textPx(context, 14f, 11f))
        rv.setTextViewTextSize(R.id.address_queue, TypedValue.COMPLEX_UNIT_PX, sizing.textPx(context, 14f, 11f))
        rv.setTextViewTextSize(R.id.address_action, TypedValue.COMPLEX_UNIT_PX, sizing.textPx(context, 12f, 10f))
        rv.setTextViewText(R.id.address_name, backed(row.profile.name.ifBlank { row.profile.binding.address }.toString()))
        val q = row.snapshot.queueLabel()?.let { "ϟ $it · " } ?: "ϟ "
        // Only the first character, the lightning sign, is coloured by WidgetStyle.signalColor.
        // The queue label after it keeps the default text colour.
        rv.setTextViewText(R.id.address_queue, backed(q).apply {
            setSpan(ForegroundColorSpan(WidgetStyle.signalColor(row.snapshot, now)), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        })
        rv.setViewVisibility(R.id.address_queue, View.VISIBLE)
        rv.setTextViewText(R.id.address_action, backed(status(row.snapshot, now)))
        return rv
    }

    /**
     * Puts a surface-coloured background span over the whole string.
     */
    private fun backed(text: String): SpannableString = SpannableString(text).apply {
        setSpan(BackgroundColorSpan(colors.surface), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /**
     * stacked chooses the layout. metadata is the text block height in px, and minimum is the
     * smallest row height in px that still leaves room for the chart.
     */
    data class Metrics(val stacked: Boolean, val metadata: Int, val minimum: Int)

    /**
     * The status text width decides the layout. Example: with factor 1, density 2 and status
     * 120px, the fixed part is dp(80) = 160px, and 160 + 120 = 280px. That is more than a 260px
     * width, so the row stacks.
     */
    fun metrics(context: Context, row: Row, width: Int, now: Instant, sizing: WidgetSizing = WidgetSizing()
    ): Metrics {
        val statusPaint = Paint().apply { textSize = sizing.textPx(context, 12f, 10f) }
        val status = ceil(statusPaint.measureText(status(row.snapshot, now))).toInt()
        val stacked = 40f.coerceAtLeast(72f * sizing.factor).let { dp(context, it + 8f) + status > width }
        /**
         * Measures a real TextView at an exact width with unbounded height to get its height in
         * px. Only single-line text is limited to one line, so the status may wrap and grow
         * taller.
         */
        fun text(value: String, points: Float, short: Float, textWidth: Int, singleLine: Boolean): Int {
            val view = TextView(context)
            view.text = value
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizing.textPx(context, points, short))
            if (singleLine) view.maxLines = 1
            view.measure(MeasureSpec.makeMeasureSpec(textWidth.coerceAtLeast(1), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            return view.measuredHeight
        }
        val availableName = if (stacked) width else width - status - dp(context, 8f)
        val nameHeight = text(rowLabel(row), 14f, 11f, availableName, true)
        val statusHeight = text(status(row.snapshot, now), 12f, 10f, if (stacked) width else status, false)
        /**
         * In a stacked layout the name sits above the status, so their heights add up. Side by
         * side, the taller of the two sets the height.
         */
        val metadata = if (stacked) nameHeight + statusHeight else maxOf(nameHeight, statusHeight)
        val chrome = dp(context, 16f)
        /**
         * The chrome covers the 4dp gaps above and below the chart plus 8dp of minimum chart
         * height, and a row is never asked for less than 48dp.
         */
        val minimum = maxOf(dp(context, 48f), chrome + metadata)
        return Metrics(stacked, metadata, minimum)
    }

    private fun rowLabel(row: Row): String =
        (row.snapshot.queueLabel()?.let { "ϟ $it · " } ?: "ϟ ") +
            row.profile.name.ifBlank { row.profile.binding.address }.toString()

    /**
     * Builds one address row of the given px height. collection chooses a fill-in intent, used
     * inside a collection view, over a direct PendingIntent. Passing metrics avoids measuring the
     * text again.
     */
    fun row(context: Context, row: Row, width: Int, height: Int, scale: Float, now: Instant, first: Boolean,
        last: Boolean, collection: Boolean, metrics: Metrics? = null, sizing: WidgetSizing = WidgetSizing()
    ): RemoteViews {
        val metrics = metrics ?: this.metrics(context, row, width, now, sizing)
        val rv = base(context, row, metrics.stacked, now, sizing)
        val statusWidth = Paint().apply { textSize = sizing.textPx(context, 12f, 10f) }
            .let { ceil(it.measureText(status(row.snapshot, now))).toInt() }
        val contentWidth = if (metrics.stacked) width else width - statusWidth - dp(context, 8f)
        val queuePaint = Paint().apply { textSize = sizing.textPx(context, 14f, 11f) }
        val queue = row.snapshot.queueLabel()?.let { "ϟ $it · " } ?: "ϟ "
        // The name's maximum width leaves room for the queue prefix, which sits in the same line
        // of content.
        rv.setInt(R.id.address_name, "setMaxWidth", (contentWidth - ceil(queuePaint.measureText(queue)).toInt())
            .coerceAtLeast(1))
        val metadataHeight = metrics.metadata
        val topGap = dp(context, 4f)
        val bottomGap = dp(context, 4f)
        // Example: row 150px, metadata 60px, density 2 gives 150 - 60 - 8 - 8 = 74px. The result
        // never drops below 8dp.
        val chartHeight = (height - metadataHeight - topGap - bottomGap).coerceAtLeast(dp(context, 8f))
        rv.setInt(R.id.address_chart, "setMinimumHeight", chartHeight)
        rv.setInt(R.id.address_chart, "setMaxHeight", chartHeight)
        rv.setInt(R.id.address_row, "setMinimumHeight", height)
        // Because scale is resolution divided by density, this product equals the clamped
        // resolution: bitmap pixels per dp, used for stroke widths and radii.
        val density = context.resources.displayMetrics.density * scale
        rv.setImageViewBitmap(R.id.address_chart,
            track(width, chartHeight, scale, row.snapshot, now, density))
        // The marker runs the full row height for middle rows, so the current-time line looks
        // continuous across rows. On the first row it starts below the text and gets a dot; on the
        // last row it stops at the bottom gap.
        rv.setImageViewBitmap(R.id.address_marker,
            marker(width, height, scale, now, if (first) metadataHeight + topGap else 0,
                if (last) height - bottomGap else height, first, density))
        val name = row.profile.name.ifBlank { row.profile.binding.address }
        val queueLabel = row.snapshot.queueLabel()
        val queueText = queueLabel?.let { "Черга $it. " } ?: "Черга невідома. "
        rv.setContentDescription(R.id.address_row, "$name. ${row.profile.binding.address}. $queueText" +
            "${status(row.snapshot, now)}. Графік на сьогодні. Відкрити цю адресу")
        val today = now.atZone(KYIV_ZONE).toLocalDate()
        if (collection) rv.setOnClickFillInIntent(R.id.address_row,
            Intent().setData("callatix://profile/${row.profile.id}/$today".toUri())
                .putExtra("profile_id", row.profile.id).putExtra("screen", "graph").putExtra("date", today.toString()))
        else rv.setOnClickPendingIntent(R.id.address_row, pending(context, row.profile, "graph", today))
        return rv
    }

    /**
     * Scales a px size to bitmap pixels and rounds it, never going below 1×1.
     */
    private fun bitmap(width: Int, height: Int, scale: Float): Bitmap =
        createBitmap((width * scale).roundToInt().coerceAtLeast(1),
            (height * scale).roundToInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)

    /**
     * Maps now to a fraction of the real KYIV_ZONE day. Using the actual start and end instants
     * covers days of 23 or 25 hours. Example: noon on a 24-hour day in a 300px bitmap gives 150.
     */
    private fun markerX(width: Float, now: Instant): Float {
        val day = now.atZone(KYIV_ZONE).toLocalDate()
        val start = day.atStartOfDay(KYIV_ZONE).toInstant()
        val end = day.plusDays(1).atStartOfDay(KYIV_ZONE).toInstant()
        return (Duration.between(start, now).toMillis().toDouble() /
            Duration.between(start, end).toMillis() * width)
            .toFloat().coerceIn(0f, width)
    }

    /**
     * top and bottom are unscaled px and are multiplied by scale here. The rest of the bitmap
     * stays transparent.
     */
    private fun marker(width: Int, height: Int, scale: Float, now: Instant, top: Int, bottom: Int, dot: Boolean, density: Float): Bitmap {
        val output = bitmap(width, height, scale)
        val canvas = Canvas(output)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = colors.ink
            strokeWidth = 2f * density
        }
        val markerX = markerX(output.width.toFloat(), now)
        val scaledTop = top * scale
        canvas.drawLine(markerX, scaledTop, markerX, bottom * scale, paint)
        if (dot) canvas.drawCircle(markerX, scaledTop, 3f * density, paint)
        return output
    }

    private fun track(
        width: Int,
        height: Int,
        scale: Float,
        snapshot: Snapshot,
        now: Instant,
        density: Float,
    ): Bitmap {
        val output = bitmap(width, height, scale)
        val canvas = Canvas(output)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val drawWidth = output.width.toFloat()
        val drawHeight = output.height.toFloat()
        val day = now.atZone(KYIV_ZONE).toLocalDate()
        // Everything drawn afterwards, bins and marker included, is clipped to a rectangle with
        // 5dp rounded corners.
        canvas.clipPath(Path().apply {
            addRoundRect(RectF(0f, 0f, drawWidth, drawHeight), 5f * density, 5f * density, Path.Direction.CW)
        })
        val bins = Timeline.bins(day, snapshot, now)
        // Each bin gets an equal share of the width. Power colour is used only for a bin with no
        // category that is not uncertain.
        bins.forEachIndexed { index, state ->
            val left = index * drawWidth / bins.size; val right = (index + 1) * drawWidth / bins.size
            paint.isAntiAlias = false
            paint.color = if (state.category == null && !state.uncertain) WidgetStyle.power else colors.outage(state.category, state.kind)
            canvas.drawRect(left, 0f, right + 0.5f, drawHeight, paint)  // overlap the next bin by half a pixel
            // Uncertain bins are hatched with 45-degree lines spaced 5dp apart. Starting one
            // height to the left fills the bin's lower-left corner, and the clip keeps the lines
            // inside the bin.
            if (state.uncertain) {
                paint.isAntiAlias = true
                paint.color = colors.muted
                paint.alpha = 90
                paint.strokeWidth = 0.8f * density
                val saved = canvas.save(); canvas.clipRect(left, 0f, right, drawHeight)
                var x = left - drawHeight
                while (x < right) { canvas.drawLine(x, drawHeight, x + drawHeight, 0f, paint); x += 5f * density }
                // Restoring the canvas removes the per-bin clip before the next bin is drawn.
                canvas.restoreToCount(saved); paint.alpha = 255
            }
        }
        // The current-time line is drawn last so it sits on top of the bins and hatching.
        paint.color = colors.ink; paint.strokeWidth = 2f * density
        val markerX = markerX(drawWidth, now)
        canvas.drawLine(markerX, 0f, markerX, drawHeight, paint)
        return output
    }

    /**
     * Draws hour labels for 00, 06, 12, 18 and 24, each placed at its real instant. On a day of 23
     * or 25 hours, the labels after the change shift away from even quarters.
     */
    private fun axis(context: Context, width: Int, height: Int, scale: Float, date: LocalDate, textPx: Float): Bitmap {
        val output = bitmap(width, height, scale)
        val canvas = Canvas(output)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = colors.muted; textSize = textPx * scale }
        val start = date.atStartOfDay(KYIV_ZONE).toInstant()
        val end = date.plusDays(1).atStartOfDay(KYIV_ZONE).toInstant()
        for (hour in listOf(0, 6, 12, 18, 24)) {
            val instant = if (hour == 24) end
            else date.atTime(hour, 0).atZone(KYIV_ZONE).toInstant()
            val x = (Duration.between(start, instant).toMillis().toDouble() /
                Duration.between(start, end).toMillis() * output.width).toFloat()
            val label = hour.toString().padStart(2, '0')
            val labelWidth = paint.measureText(label)
            // Keep the edge labels (00, 24) inside the bitmap.
            val drawX = (x - labelWidth / 2).coerceIn(0f, (output.width - labelWidth).coerceAtLeast(0f))
            // Using minus ascent as the baseline puts the top of the glyphs at the bitmap's top
            // edge.
            canvas.drawText(label, drawX, -paint.ascent(), paint)
        }
        return output
    }
}
