/*
 * Draws one hour of a schedule as a rounded tile: the TextView keeps empty text and paints
 * everything itself in onDraw, while init builds a spoken description of the same segments. onDraw
 * maps each segment's share of the hour onto a horizontal strip, or a vertical one in two-row
 * mode, and fills it, hatching uncertain data. It then places clock labels and an icon through one
 * of three layouts chosen by clock change and by whether all segments share one state. It outlines
 * the tile when `now` falls in the hour. One shared Paint is reused by onDraw, time and icon, so
 * each step sets the paint fields it relies on, and the companion's columns sizes the grid with
 * the same padding formula.
 */
package ua.callatix.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import java.time.Duration
import java.time.Instant
import kotlin.math.cos
import kotlin.math.sin
import ua.callatix.widget.core.Category
import ua.callatix.widget.core.DisplaySchedule
import ua.callatix.widget.core.HourTile
import ua.callatix.widget.core.TimelineSegment

/**
 * `now` is fixed at construction, so the current-hour outline reflects the instant the tile was
 * built, not the moment it is drawn.
 */
internal class HourTileView(
    context: Context,
    val hour: HourTile,
    private val now: Instant,
    private val palette: Palette,
) : TextView(context) {
    /**
     * Shared by onDraw, time and icon; style, color, alpha, typeface and text size carry over
     * between calls unless the next step sets them.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val twoRows = AppAppearance.twoRows(context)
    private val bulbs = AppAppearance.bulbs(context)
    private val density = resources.displayMetrics.density
    /**
     * Floored at 1 so a small system font never shrinks the tile; fontScale 1.3 makes the minimum
     * height 52 × 1.3 = 67.6dp.
     */
    private val scale = resources.configuration.fontScale.coerceAtLeast(1f)

    init {
        tag = "hour_tile_${hour.start}"
        text = ""
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        background = null
        setPadding(0, 0, 0, 0); minWidth = 0; minimumWidth = 0; minHeight = dp(52f * scale).toInt()
        isFocusable = true; isClickable = false; isLongClickable = false
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        val change = if (hour.clockChange) ", зміна часу. " else ". "
        // Segments are joined with "; ", each with its clock range and wording: SCHEDULE has its
        // own phrase, a null category reads as unknown or as nothing planned depending on
        // uncertainty, and other categories use their label. Uncertain categorized segments get a
        // suffix asking for a check.
        contentDescription = "${hour.label}$change${hour.segments.mapIndexed { i, s ->
            val part = if (hour.clockChange) "Частина ${i + 1} з 4, " else ""
            "$part${DisplaySchedule.clock(s.start)}–${DisplaySchedule.clock(s.end)}: " +
                when (val category = s.category) {
                    Category.SCHEDULE -> "погодинне відключення"
                    null -> if (s.uncertain) "дані невідомі" else "відключень не заплановано"
                    else -> "${category.label} відключення"
                } + (if (s.uncertain && s.category != null) "; потребує перевірки" else "")
        }.joinToString("; ")}. Плитки округлено до 30 хвилин"
    }

    private fun dp(value: Float) = value * density
    /**
     * Recomputed on each read: 14sp capped at 24dp, so on density 3 with fontScale 2 the 84px
     * result is cut to 72px.
     */
    private val fontPx: Float
        get() = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, resources.displayMetrics)
            .coerceAtMost(dp(24f))

    override fun getAccessibilityClassName(): CharSequence = "android.widget.TextView"

    /**
     * Prefers 100dp by 52dp × scale; resolveSize gives way to EXACTLY specs and caps at AT_MOST
     * limits.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            resolveSize(dp(100f).toInt(), widthMeasureSpec),
            resolveSize(dp(52f * scale).toInt(), heightMeasureSpec),
        )
    }

    override fun onDraw(canvas: Canvas) {
        // Saved before clipping so the rounded clip is restored before the current-hour outline is
        // stroked.
        val saved = canvas.save()
        val clip = Path().apply {
            addRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), dp(13f), dp(13f), Path.Direction.CW)
        }
        canvas.clipPath(clip)

        // Segment edges become fractions of this duration: for 10:00–11:00 on a 300px tile,
        // 10:15–10:45 spans x 75 to 225.
        val duration = Duration.between(hour.start, hour.end).toMillis().toFloat()
        // An empty hour is drawn as one uncertain segment over the whole tile, so it still gets
        // hatching and a "?" icon.
        val renderSegments = hour.segments.ifEmpty { listOf(TimelineSegment(hour.start, hour.end, null, true)) }
        fun bounds(segment: TimelineSegment) = RectF(
            width * (Duration.between(hour.start, segment.start).toMillis() / duration),
            0f,
            width * (Duration.between(hour.start, segment.end).toMillis() / duration),
            height.toFloat(),
        ).let {
            // Two-row mode stacks segments top to bottom at full width, using the same fractions
            // on height.
            if (twoRows) {
                RectF(
                    0f,
                    height * (Duration.between(hour.start, segment.start).toMillis() / duration),
                    width.toFloat(),
                    height * (Duration.between(hour.start, segment.end).toMillis() / duration),
                )
            } else it
        }
        renderSegments.forEach { segment ->
            val rect = bounds(segment)
            paint.style = Paint.Style.FILL
            // Fill precedence: the category's palette color, else track for uncertain data, else
            // plain background.
            paint.color = segment.category?.let(palette::category)
                ?: if (segment.uncertain) palette.track else palette.background
            canvas.drawRect(rect, paint)
            if (segment.uncertain) {
                // Diagonal hatching marks segments whose data is uncertain
                val restore = canvas.save()
                canvas.clipRect(rect)
                paint.color = palette.muted; paint.alpha = 90
                paint.strokeWidth = dp(1f)
                // Lines rise one height across one height of width, so starting a full height left
                // of the segment covers its left edge; they are spaced 8dp and clipped to the
                // segment.
                var x = rect.left - height
                while (x < rect.right) { canvas.drawLine(x, height.toFloat(), x + height, 0f, paint); x += dp(8f) }
                paint.alpha = 255; canvas.restoreToCount(restore)
            }
        }
        // True when every segment shares the same category and uncertainty
        val singleState = renderSegments.map { it.category to it.uncertain }.distinct().size == 1
        val labels = DisplaySchedule.labels(hour)
        paint.textSize = fontPx
        // Width of the wider label, reserved at the right for the clock text.
        val half = maxOf(paint.measureText(labels.first), paint.measureText(labels.second))
        val outerPad = 14f * density * minOf(scale, 2f)
        val clockToIconGap = dp(4f)
        val marginRight = half + outerPad + clockToIconGap
        // With width 300, density 3, scale 1 and half 90: outerPad 42, gap 12, marginRight 144, so
        // the icon centers at 78 + 21 = 99 and the labels at 78 + 42 + 12 + 45 = 177.
        val firstCenterX = (width - marginRight) / 2f + outerPad / 2f
        val secondCenterX = (width - marginRight) / 2f + outerPad + clockToIconGap + half / 2f

        // Mixed states with a clock change: a small icon sits in each segment, and a background
        // box under the labels keeps them readable over differing fills.
        if (hour.clockChange && !singleState) {
            renderSegments.forEach { segment ->
                val rect = bounds(segment)
                icon(canvas, if (twoRows) dp(12f) else rect.centerX(), if (twoRows) rect.centerY() else dp(10f), outerPad * 0.55f, segment, ink(segment))
            }
            paint.color = palette.background; paint.style = Paint.Style.FILL
            canvas.drawRoundRect(
                RectF(secondCenterX - half / 2f - dp(3f), if (twoRows) dp(4f) else height * .29f,
                    secondCenterX + half / 2f + dp(3f), height - dp(4f)), dp(4f), dp(4f), paint)
            time(canvas, secondCenterX, labels.first, height * if (twoRows) .30f else .45f, palette.ink)
            if (twoRows) time(canvas, secondCenterX, labels.second, height * .77f, palette.ink)
        } else if (twoRows && !singleState) {
            time(canvas, secondCenterX, labels.first, height * .25f, ink(renderSegments.first()))
            time(canvas, secondCenterX, labels.second, height * .75f, ink(renderSegments.last()))
            renderSegments.forEach { segment ->
                if (segment.category != null || segment.uncertain) icon(canvas, firstCenterX, bounds(segment).centerY(), outerPad, segment, ink(segment)) }
        } else {
            // Labels and icon are redrawn once per segment under that segment's clip, so text
            // color switches exactly at segment boundaries; the icon uses the first categorized
            // segment so its shape stays whole across pieces.
            renderSegments.forEach { segment ->
                val saved = canvas.save(); canvas.clipRect(bounds(segment))
                if (twoRows) {
                    time(canvas, secondCenterX, labels.first, height * .31f, ink(segment))
                    time(canvas, secondCenterX, labels.second, height * .73f, ink(segment))
                } else {
                    time(canvas, secondCenterX, hour.label, height * .5f, ink(segment))
                }
                icon(canvas, firstCenterX, if (hour.clockChange && twoRows) height * .31f else height * .5f, outerPad,
                    renderSegments.firstOrNull { it.category != null } ?: segment, ink(segment)); canvas.restoreToCount(saved)
            }
        }
        if (hour.clockChange) {
            // Caption size is 9dp × scale, capped at 12dp.
            paint.typeface = Typeface.DEFAULT; paint.textSize = minOf(dp(9f) * scale, dp(12f)); paint.color = palette.muted
            paint.style = Paint.Style.FILL; paint.textAlign = Paint.Align.CENTER
            canvas.drawText("зміна часу", secondCenterX, height * (if (twoRows) .49f else .78f) - (paint.ascent() + paint.descent()) / 2f, paint)
        }
        canvas.restoreToCount(saved)
        // Half-open test: an instant equal to hour.end belongs to the next tile.
        if (now >= hour.start && now < hour.end) {
            paint.color = palette.accent; paint.style = Paint.Style.STROKE; paint.strokeWidth = dp(2f)
            canvas.drawRoundRect(RectF(dp(1f), dp(1f), width - dp(1f), height - dp(1f)), dp(13f), dp(13f), paint); paint.style = Paint.Style.FILL
        }
    }

    /**
     * Categorized segments get a fixed dark RGB ink because their fill comes from category colors;
     * others use the palette ink.
     */
    private fun ink(segment: TimelineSegment) = if (segment.category != null) Color.rgb(20, 37, 30) else palette.ink

    private fun time(canvas: Canvas, x: Float, value: String, center: Float, color: Int) {
        paint.typeface = typeface; paint.textSize = fontPx; paint.color = color; paint.style = Paint.Style.FILL
        paint.textAlign = Paint.Align.CENTER
        // ascent is negative, so subtracting half of ascent + descent moves the baseline until the
        // glyphs center on `center`.
        canvas.drawText(value, x, center - (paint.ascent() + paint.descent()) / 2f, paint)
    }

    private fun icon(canvas: Canvas, cx: Float, cy: Float, size: Float, segment: TimelineSegment, color: Int) {
        paint.color = color; paint.alpha = 255; paint.strokeWidth = dp(1.3f); paint.strokeJoin = Paint.Join.ROUND
        paint.strokeCap = Paint.Cap.ROUND
        // Uncertain data without a category shows a "?" drawn as text of height `size` instead of
        // a shape.
        if (segment.category == null && segment.uncertain) {
            paint.style = Paint.Style.FILL; paint.textAlign = Paint.Align.CENTER; paint.textSize = size
            canvas.drawText("?", cx, cy - (paint.ascent() + paint.descent()) / 2f, paint); return
        }
        // Shapes are defined in a 14dp box around the origin and scaled by size / 14dp; outerPad ×
        // 0.55 draws them at 55% of the normal icon size.
        val restore = canvas.save(); canvas.translate(cx, cy); canvas.scale(size / dp(14f), size / dp(14f))
        val out = segment.category != null
        // A category marks an outage, drawn as an outline (bulb without rays, or bolt with a
        // slash); otherwise the shape is filled, and the bulb gets five rays.
        if (bulbs) {
            paint.style = if (out) Paint.Style.STROKE else Paint.Style.FILL
            canvas.drawCircle(0f, -dp(1f), dp(4f), paint)
            paint.style = Paint.Style.STROKE
            canvas.drawLine(-dp(2f), dp(4f), dp(2f), dp(4f), paint)
            canvas.drawLine(-dp(1.5f), dp(6f), dp(1.5f), dp(6f), paint)
            if (!out) listOf(-150.0, -90.0, -30.0, 30.0, 150.0).forEach { a ->
                val r = Math.toRadians(a); canvas.drawLine((cos(r) * dp(6f)).toFloat(), (sin(r) * dp(6f) - dp(1f)).toFloat(),
                    (cos(r) * dp(7.5f)).toFloat(), (sin(r) * dp(7.5f) - dp(1f)).toFloat(), paint) }
        } else {
            val bolt = Path().apply {
                moveTo(dp(2f), -dp(7f)); lineTo(-dp(4f), dp(1f)); lineTo(0f, dp(1f))
                lineTo(-dp(2f), dp(7f)); lineTo(dp(4f), -dp(1f)); lineTo(0f, -dp(1f)); close()
            }
            paint.style = if (out) Paint.Style.STROKE else Paint.Style.FILL
            canvas.drawPath(bolt, paint)
            if (out) {
                paint.style = Paint.Style.STROKE
                canvas.drawLine(-dp(5.5f), -dp(6f), dp(5.5f), dp(6f), paint)
            }
        }
        // Leaves FILL set because time sets its own style but later fills in onDraw rely on this.
        canvas.restoreToCount(restore); paint.style = Paint.Style.FILL
    }

    companion object {
        /**
         * Returns the largest count from 2 to 6 on screens at least 600dp wide, else 2 to 4, whose
         * integer column width fits "24:00" plus the tile's padding and 22dp; 1000px with a 200px
         * minimum gives 4 on a phone, and it returns 2 when even 2 don't fit.
         */
        fun columns(context: Context, availableWidthPx: Int): Int {
            val metrics = context.resources.displayMetrics
            // Floored at 1 like the view's own scale, so the padding matches what onDraw uses.
            val scale = context.resources.configuration.fontScale.coerceAtLeast(1f)
            val paint = Paint().apply { textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, metrics).coerceAtMost(24f * metrics.density) }
            val minimum = paint.measureText("24:00") + 14f * metrics.density * minOf(scale, 2f) + 22f * metrics.density
            val maximum = if (context.resources.configuration.screenWidthDp >= 600) 6 else 4
            return (2..maximum).lastOrNull { availableWidthPx / it >= minimum } ?: 2
        }
    }
}
