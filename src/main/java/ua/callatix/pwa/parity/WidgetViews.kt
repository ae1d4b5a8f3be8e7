/*
 * Draws the home-screen widgets of HomeWidgets from a widget frame: the detailed list of
 * addresses, four a page with pager arrows, the compact card of the selected address, and the
 * dial of one address. Every address shows its half-hour timeline for today from WidgetTimeline,
 * painted into a bitmap at the widget's size times scale with a marker at now, and a state line
 * built from the same CompactWidgetState that the compact kinds draw: power, the next outage or
 * restoration time and the countdown to it. Taps open the app through open(profile, slot), and the
 * arrows page through change(delta).
 */
package ua.callatix.pwa.parity

import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.SizeF
import android.view.View
import android.widget.RemoteViews
import java.time.Duration
import java.time.Instant
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt
import ua.callatix.widget.next.NEXT_ZONE
import ua.callatix.widget.next.WidgetColors
import ua.callatix.widget.next.WidgetRow
import ua.callatix.widget.next.WidgetWeather
import ua.callatix.widget.next.clock
import ua.callatix.widget.next.durationText
import ua.callatix.widget.next.widgetWeatherIcon

/**
 * size is the widget's size in the units that the layout thresholds below compare against. Bitmaps
 * are drawn in those units and multiplied by scale into pixels. now fixes every timeline,
 * countdown and day label to one instant, and the two factories build the PendingIntents for taps
 * and paging.
 */
internal class WidgetViews(
    private val c: Context,
    private val size: SizeF,
    private val scale: Float,
    private val now: Instant,
    private val open: (String, Int) -> PendingIntent,
    private val change: (Int) -> PendingIntent,
) {
    /**
     * Shared by chart and ring. Each sets every style, colour and stroke width it uses before
     * drawing, because the other may have left the paint in a different state.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Builds a fresh WidgetTimeline for the row at now. chart and ring build their own from the
     * same row and now, so the text and the pictures agree.
     */
    fun compactState(row: WidgetRow?): CompactWidgetState = WidgetTimeline(row, now).state()

    /**
     * The compact kinds draw only the frame's selected address and ignore page.
     */
    fun render(frame: WidgetCache.Frame, detailed: Boolean, page: Int): RemoteViews =
        if (detailed) detailed(frame, page) else compact(frame.selected, frame.weather)

    /**
     * One address a page; the arrows show only when paging is possible, and without interaction
     * (a preview) nothing is clickable.
     */
    fun dial(row: WidgetRow?, paging: Boolean, interactive: Boolean): RemoteViews {
        val state = compactState(row)
        // The shorter side is used, so the square dial bitmap fits the widget in either
        // orientation.
        val side = minOf(size.width, size.height)
        return RemoteViews(c.packageName, R.layout.widget_dial).apply {
            setImageViewBitmap(R.id.dial_image, ring(row, side))
            setContentDescription(R.id.dial_image, description(state))
            // Pairs each arrow with its page step: -1 for previous and +1 for next.
            listOf(R.id.dial_previous to -1, R.id.dial_next to 1).forEach { (id, delta) ->
                setViewVisibility(id, if (paging) View.VISIBLE else View.GONE)
                if (interactive && paging) setOnClickPendingIntent(id, change(delta))
            }
            // A null row opens the app with an empty id in slot 0, the same slot that the other
            // whole-widget taps use.
            if (interactive) setOnClickPendingIntent(R.id.dial_image, open(row?.id.orEmpty(), 0))
        }
    }

    private fun detailed(frame: WidgetCache.Frame, page: Int): RemoteViews {
        val rows = frame.rows
        // Widgets under 200 high take the compact detailed layout.
        val views = RemoteViews(
            c.packageName,
            if (size.height < 200f) R.layout.widget_detailed_compact else R.layout.widget_detailed,
        )
        // The heading counts every address, not only the up to four on this page.
        views.setTextViewText(R.id.detail_heading, "Мої адреси · ${rows.size}")
        views.setOnClickPendingIntent(R.id.detail_heading, open(frame.selected?.id.orEmpty(), 0))
        views.setTextViewText(R.id.detail_weather, weather(frame.weather))
        views.setViewVisibility(R.id.detail_empty, if (rows.isEmpty()) View.VISIBLE else View.GONE)
        // The empty note opens the app with no address, and it is wired even while hidden.
        views.setOnClickPendingIntent(R.id.detail_empty, open("", 0))
        // Empties the row container before this page's rows are added, so only they show.
        views.removeAllViews(R.id.detail_rows)
        // Narrow widgets stack the state line under the name.
        val layout = if (size.width < 250f) R.layout.widget_address_stacked else R.layout.widget_address_row
        // Page p shows rows 4p to 4p+3. With 6 rows, page 1 drops 4 and takes the last 2, and a
        // page past the end shows no rows.
        rows.drop(page * 4).take(4).forEachIndexed { index, row ->
            val state = compactState(row)
            views.addView(R.id.detail_rows, RemoteViews(c.packageName, layout).apply {
                setTextViewText(R.id.address_name, state.label)
                // A group code gets a lightning prefix; without one the field is empty.
                setTextViewText(R.id.address_queue, row.groupCode?.let { "ϟ $it" }.orEmpty())
                setTextViewText(R.id.address_action, line(state))
                // The chart spans the widget width less 24 and is 12 high, in the same units as
                // size.
                setImageViewBitmap(R.id.address_chart, chart(row, size.width - 24f, 12f))
                setContentDescription(R.id.address_row, description(state))
                // The slot is the row's place on this page, 1 to 4. Slot 0 is used by taps that
                // are not on a row.
                setOnClickPendingIntent(R.id.address_row, open(row.id, index + 1))
            })
        }
        // Ceiling division: 1 to 4 rows give 1 page, 5 rows give 2, and no rows give 0. The pager
        // therefore shows only from 5 rows.
        val pages = (rows.size + 3) / 4
        views.setViewVisibility(R.id.detail_pager, if (pages > 1) View.VISIBLE else View.GONE)
        // page is zero-based, so on the first of two pages the legend reads 1 / 2.
        views.setTextViewText(R.id.detail_legend, if (pages > 1) "${page + 1} / $pages" else "")
        // The arrows are wired on every build, even when the pager is hidden.
        views.setOnClickPendingIntent(R.id.detail_previous, change(-1))
        views.setOnClickPendingIntent(R.id.detail_next, change(1))
        return views
    }

    private fun compact(row: WidgetRow?, weather: WidgetWeather?): RemoteViews {
        val state = compactState(row)
        val views = RemoteViews(
            c.packageName,
            if (size.height < 110f) R.layout.widget_compact_card else R.layout.widget_compact,
        )
        views.setTextViewText(R.id.widget_title, state.label)
        views.setTextViewText(R.id.widget_city, row?.label.orEmpty())
        views.setTextViewText(R.id.widget_kind, state.status)
        // Without a countdown the headline shows a dash.
        views.setTextViewText(R.id.widget_headline, countdown(state) ?: "—")
        views.setTextViewText(R.id.widget_range, range(state))
        views.setImageViewBitmap(R.id.widget_chart, chart(row, size.width - 24f, 16f))
        // Missing weather passes code -1 to the icon lookup.
        views.setImageViewResource(R.id.widget_weather, PackagedIcons.weather(weather?.code ?: -1))
        views.setTextViewText(R.id.weather_now, weather(weather))
        views.setContentDescription(R.id.widget_root, description(state))
        views.setOnClickPendingIntent(R.id.widget_root, open(row?.id.orEmpty(), 0))
        return views
    }

    /**
     * A NaN temperature shows a dash before the degree sign, and no weather at all gives "—°". For
     * example, -3.4 rounds to -3.
     */
    private fun weather(value: WidgetWeather?) = value?.let {
        "${widgetWeatherIcon(it.code)} ${if (it.temperature.isNaN()) "—" else it.temperature.roundToInt()}°"
    } ?: "—°"

    private fun countdown(state: CompactWidgetState) = state.countdown?.let {
        // Rounds up to whole minutes and never goes below zero. With 90 s left, (90000 + 59999) /
        // 60000 = 2, and a target already passed gives 0.
        val minutes = ((it.target - now.toEpochMilli() + 59_999) / 60_000).coerceAtLeast(0)
        "${if (it.restore) "До відновлення" else "До відключення"} ${durationText(minutes)}"
    }

    /**
     * Days are compared in NEXT_ZONE, not the device zone. The same day reads as a time, the next
     * day as tomorrow, and any other day, earlier ones included, as day and month with the time.
     */
    private fun at(instant: Instant): String {
        val day = instant.atZone(NEXT_ZONE).toLocalDate()
        val today = now.atZone(NEXT_ZONE).toLocalDate()
        return when (day) {
            today -> "о ${instant.clock()}"
            today.plusDays(1) -> "завтра о ${instant.clock()}"
            else -> "${day.format(DateTimeFormatter.ofPattern("dd.MM"))} о ${instant.clock()}"
        }
    }

    /**
     * The outage part comes first, then the restoration part. The result is an empty string when
     * the state has neither.
     */
    private fun range(state: CompactWidgetState) = listOfNotNull(
        state.outage?.let { "Відключення ${at(it)}" },
        state.restoration?.let { "світло ${at(it)}" },
    ).joinToString(" · ")

    /**
     * Empty parts are dropped so that no separator is left dangling. The detailed rows show this
     * line.
     */
    private fun line(state: CompactWidgetState) =
        listOf(state.status, range(state), countdown(state).orEmpty()).filter(String::isNotEmpty).joinToString(" · ")

    /**
     * Used as the content description of each drawn view, with parts joined by full stops.
     */
    private fun description(state: CompactWidgetState) =
        listOf(state.label, state.row?.label.orEmpty(), line(state)).filter(String::isNotEmpty).joinToString(". ")

    /**
     * Codes match case-insensitively, and unknown codes draw the track colour. An uppercase code
     * keeps its colour but its alpha is ANDed with 0x99, so an opaque 0xff alpha becomes 0x99.
     */
    private fun color(code: Char): Int = when (code.lowercaseChar()) {
        'c' -> WidgetColors.power
        'h' -> WidgetColors.hourly
        'p' -> WidgetColors.planned
        'u' -> WidgetColors.unplanned
        'e' -> WidgetColors.emergency
        else -> WidgetColors.track
    }.let { if (code.isUpperCase()) it and 0x99ffffff.toInt() else it }

    /**
     * Null means no hatch. Every Hatch value other than the three named draws as muted.
     */
    private fun hatch(hatch: WidgetTimeline.Hatch): Int? = when (hatch) {
        WidgetTimeline.Hatch.NONE -> null
        WidgetTimeline.Hatch.RED -> WidgetColors.emergency
        WidgetTimeline.Hatch.GREEN -> WidgetColors.accent
        else -> WidgetColors.muted
    }

    /**
     * The pixel size is the given size times scale, rounded and at least 1, because
     * Bitmap.createBitmap rejects a zero width or height.
     */
    private fun bitmap(width: Float, height: Float) = Bitmap.createBitmap(
        (width * scale).roundToInt().coerceAtLeast(1),
        (height * scale).roundToInt().coerceAtLeast(1),
        Bitmap.Config.ARGB_8888,
    )

    // Share of today that has passed, 0 at midnight and 1 at the next one.
    private fun progress(timeline: WidgetTimeline) = Duration.between(timeline.start, now).toMillis().toFloat() /
        Duration.between(timeline.start, timeline.end).toMillis()

    /** Today's cells left to right, hatched where the data is uncertain, with a bar at now. */
    private fun chart(row: WidgetRow?, width: Float, height: Float): Bitmap {
        val timeline = WidgetTimeline(row, now)
        val output = bitmap(width, height)
        val canvas = Canvas(output).apply { scale(scale, scale) }
        // Each cell gets an equal share of the width.
        val cell = width / timeline.cells.size
        timeline.cells.forEachIndexed { index, value ->
            paint.style = Paint.Style.FILL
            paint.color = color(value.code)
            // The extra 0.5 overlaps the next cell, so fractional cell widths leave no gaps.
            canvas.drawRect(index * cell, 0f, (index + 1) * cell + 0.5f, height, paint)
            hatch(value.hatch)?.let {
                paint.color = it
                paint.strokeWidth = 1f
                // Draws one diagonal from the cell's bottom left to its top right.
                canvas.drawLine(index * cell, height, (index + 1) * cell, 0f, paint)
            }
        }
        paint.color = WidgetColors.ink
        // now's share of the day times the width gives the bar's position; the bar is 2 wide and
        // centred on it.
        val x = progress(timeline) * width
        canvas.drawRect(x - 1f, 0f, x + 1f, height, paint)
        return output
    }

    /** Today's cells round a clock face from midnight at the top, with a hand at now. */
    private fun ring(row: WidgetRow?, side: Float): Bitmap {
        val timeline = WidgetTimeline(row, now)
        val output = bitmap(side, side)
        val canvas = Canvas(output).apply { scale(scale, scale) }
        // The stroke is 12% of the side, and the arc bounds are inset by it. A side of 100 gives a
        // 12-wide ring on a circle from 12 to 88, radius 38, whose outer edge stays 6 inside the
        // bitmap.
        val stroke = side * 0.12f
        val bounds = RectF(stroke, stroke, side - stroke, side - stroke)
        // Each cell covers an equal angle: 360 divided by the cell count.
        val sweep = 360f / timeline.cells.size
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = stroke
        timeline.cells.forEachIndexed { index, value ->
            paint.color = hatch(value.hatch) ?: color(value.code)
            // The arcs start at -90, which is the top, and angles grow clockwise on an Android
            // canvas, so cells run clockwise from midnight.
            canvas.drawArc(bounds, -90f + index * sweep, sweep, false, paint)
        }
        // Turns the same progress as chart into an angle. Half the day gives -90 + 180 = 90
        // degrees, which points straight down because y grows downward.
        val angle = Math.toRadians(-90.0 + progress(timeline) * 360.0)
        paint.color = WidgetColors.ink
        paint.strokeWidth = 2f
        // The hand runs from the centre to the ring's middle line.
        canvas.drawLine(
            side / 2f,
            side / 2f,
            side / 2f + (bounds.width() / 2f * Math.cos(angle)).toFloat(),
            side / 2f + (bounds.height() / 2f * Math.sin(angle)).toFloat(),
            paint,
        )
        return output
    }
}
