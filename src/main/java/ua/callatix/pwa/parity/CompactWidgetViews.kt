/*
 * Draws one of three compact widget layouts (events, status strip, mini) into a bitmap sized from
 * the widget size times the resolution factor, then wraps it in RemoteViews with a spoken
 * description and a click intent. `render` sets shared mutable state that every drawing helper
 * reads: `canvas`, `width`, `height`, `dx`, `dy` and `labels`. The helpers are therefore only
 * valid during a `render` call. Each `text` call draws a string and records a `Label` with its
 * final bounds and size, and these labels are returned with the bitmap. An emergency state
 * replaces the normal layouts with a fixed "Аварія" scene.
 */
package ua.callatix.pwa.parity

import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextPaint
import android.text.TextUtils
import android.util.SizeF
import android.util.TypedValue
import android.widget.RemoteViews
import java.time.Instant
import java.time.format.DateTimeFormatter
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import ua.callatix.widget.PowerGlyph
import ua.callatix.widget.next.NEXT_ZONE
import ua.callatix.widget.next.WidgetColors
import ua.callatix.widget.next.clock
import ua.callatix.widget.next.durationText

/** Paints the compact home-screen widget layouts into a bitmap wrapped in RemoteViews. */
internal class CompactWidgetViews(
    private val c: Context,
    private val size: SizeF,
    private val resolution: Float,
    private val now: Instant
) {
    /**
     * The label keeps `full` (the requested text) and `shown` (the possibly ellipsized text
     * actually drawn). Its bounds are in widget coordinates, and its size is the final text size
     * after all shrinking.
     */
    data class Label(val role: String, val full: String, val shown: String, val bounds: RectF, val font: Float)
    data class Rendered(val views: RemoteViews, val bitmap: Bitmap, val labels: List<Label>, val state: CompactWidgetState)

    /**
     * Labels collect across one render. They are cleared at its start and copied into the result.
     */
    private val labels = ArrayList<Label>()
    /**
     * The canvas is assigned in `render`, so calling any drawing helper before the first render
     * throws `UninitializedPropertyAccessException`.
     */
    private lateinit var canvas: Canvas
    /**
     * `dx` and `dy` are the offsets of the centred drawing area inside the full widget. `text`
     * adds them so label bounds refer to the whole widget rather than to the square.
     */
    private var dx = 0f
    private var dy = 0f
    /**
     * `width` and `height` hold the drawing area chosen by `render`, not the widget size. Every
     * layout helper measures against them.
     */
    private var width = size.width
    private var height = size.height
    /**
     * `text` divides by the density to turn scaled-pixel sizes back into the density-independent
     * units the canvas is scaled to.
     */
    private val density = c.resources.displayMetrics.density
    /**
     * Builds a rectangle from origin plus width and height rather than from right and bottom
     * edges.
     */
    private fun box(x: Float, y: Float, w: Float, h: Float) = RectF(x, y, x + w, y + h)

    fun render(kind: CompactWidgets.Kind, state: CompactWidgetState, open: PendingIntent?): Rendered {
        labels.clear()
        // Pixel size is the widget size times the resolution, rounded and kept at least 1 so
        // `createBitmap` never gets a zero side; for example 180×90 at 2.5 gives 450×225.
        val bitmap = Bitmap.createBitmap(
            (size.width * resolution).roundToInt().coerceAtLeast(1),
            (size.height * resolution).roundToInt().coerceAtLeast(1),
            Bitmap.Config.ARGB_8888
        )
        canvas = Canvas(bitmap)
        // After this scale, all drawing uses widget units, not bitmap pixels.
        canvas.scale(resolution, resolution)
        // Every layout except the status strip is drawn as a centred square.
        val square = kind != CompactWidgets.Kind.STATUS
        // For example, a 200×150 mini widget becomes a 150×150 square with `dx` = 25 and `dy` = 0,
        // while the status strip keeps the full 200×150.
        val sourceWidth = if (square) minOf(size.width, size.height) else size.width
        width = sourceWidth
        height = if (square) sourceWidth else size.height
        dx = (size.width - width) / 2f
        dy = (size.height - height) / 2f
        canvas.translate(dx, dy)
        // The scale is the smaller ratio of the area to the kind's reference size, so the layout
        // fits both ways. The floor of 0.3 keeps tiny widgets from shrinking text and icons
        // further.
        val scale = minOf(width / kind.width, height / kind.height).coerceAtLeast(0.3f)
        // Only the non-emergency mini card is tinted by power state: green when on, light red when
        // off, and the default dark fill when unknown.
        val background = if (!state.emergency && kind == CompactWidgets.Kind.MINI) {
            when {
                state.displayPower == true -> WidgetColors.power
                state.displayPower == false -> WidgetColors.emergency
                else -> WidgetColors.surface
            }
        } else WidgetColors.surface
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = background }
        // The half-unit inset keeps the 1-unit border stroke fully inside the bitmap.
        val placedRect = RectF(0.5f, 0.5f, width - 0.5f, height - 0.5f)
        // The corner radius is 26 scaled units (26 unscaled in an emergency), capped at half the
        // shorter side so the corners never overlap.
        val radius = minOf(if (state.emergency) 26f else 26f * scale, minOf(height, width) / 2f)
        canvas.drawRoundRect(placedRect, radius, radius, paint)
        // The same paint is switched to a stroke to outline the filled card.
        paint.color = WidgetColors.track
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1f
        canvas.drawRoundRect(placedRect, radius, radius, paint)
        if (state.emergency) {
            emergency(kind, state)
        } else when (kind) {
            CompactWidgets.Kind.EVENTS -> events(state, scale)
            CompactWidgets.Kind.STATUS -> strip(state, scale)
            CompactWidgets.Kind.MINI -> mini(state, scale)
        }
        // In an emergency the border is stroked again on top, because the emergency drawing, such
        // as the full-width bottom band, can cover the first outline.
        if (state.emergency) canvas.drawRoundRect(placedRect, radius, radius, paint)
        // The row title and power detail are spoken only when they differ from the label and
        // status already included, avoiding repeated phrases.
        val title = state.row?.label?.takeIf { it != state.label }
        val statusDetail = state.powerStatus.takeIf { it != state.status }
        // This builds the accessibility description: null parts are dropped and the rest are
        // joined with ". ". Times are read as date plus clock in `NEXT_ZONE`.
        val label = listOfNotNull(
            state.label, title, state.status, statusDetail,
            state.outage?.let { "Відключення ${it.atZone(NEXT_ZONE).toLocalDate()} о ${it.clock()}" },
            state.restoration?.let { "Світло очікується ${it.atZone(NEXT_ZONE).toLocalDate()} о ${it.clock()}" },
            state.countdown?.let { "${if (it.restore) "До відновлення " else "До відключення "}${remaining(it.target)}" }
        ).joinToString(". ")
        // Square kinds use the mini card layout, and the status strip uses the small card.
        val layout = if (square) R.layout.widget_mini_card else R.layout.widget_small_card
        val views = RemoteViews(c.packageName, layout).apply {
            setImageViewBitmap(R.id.widget_chart, bitmap)
            setContentDescription(R.id.widget_chart, label)
            setOnClickPendingIntent(R.id.widget_chart, open)
        }
        // `labels` is copied because the next render clears the shared list.
        return Rendered(views, bitmap, labels.toList(), state)
    }

    private fun emergency(kind: CompactWidgets.Kind, state: CompactWidgetState) {
        val fontScale = c.resources.configuration.fontScale
        // The font size is the base scaled by the system font scale, capped at a share of the
        // available extent and never below 11. For example, base 21 at font scale 1.3 gives 27.3,
        // which 120×0.18 = 21.6 then caps.
        fun fitted(base: Float, ratio: Float, extent: Float) = max(11f, min(base * fontScale, extent * ratio))
        fun glyph(cx: Float, cy: Float, size: Float) = PowerGlyph.drawUnknown(canvas, cx, cy, size, WidgetColors.emergency)
        // Draws the emergency bitmap as the largest square centred in `rect`, so it never
        // stretches.
        fun scene(rect: RectF) {
            val bitmap = EmergencyScene.get(c)
            val side = minOf(rect.width(), rect.height())
            canvas.drawBitmap(bitmap, null, box(rect.centerX() - side / 2, rect.centerY() - side / 2, side, side), Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        }
        when (kind) {
            CompactWidgets.Kind.STATUS -> {
                // `base` shrinks the strip proportionally when it is under 88 units tall but never
                // enlarges it.
                val base = minOf(1f, height / 88f)
                val margin = 7f * base
                val gap = (if (width <= 320f) 12f else 14f) * base
                // The scene sits at the right, 80×`base` wide, with a right margin of 13 or 17
                // depending on whether the width is at most 320.
                val sceneLeft = width - (if (width <= 320f) 13f else 17f) * base - 80f * base
                val textLeft = margin + 64f * base + gap
                // Kept at least 1 so fitting and ellipsizing always get a positive width.
                val textWidth = (sceneLeft - gap - textLeft).coerceAtLeast(1f)
                val nameSize = fitted(12f, 0.08f, textWidth)
                val statusSize = fitted(21f, 0.18f, textWidth)
                // This is the combined height of the name line, the gap and the status line, used
                // to centre both lines vertically as one block.
                val lines = nameSize * 1.3f + 4f * base + statusSize * 1.2f
                val top = height / 2f - lines / 2f
                Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xff14281f.toInt() }
                    .also { canvas.drawRoundRect(
                        box(margin, height / 2f - 32f * base, 64f * base, 64f * base),
                        17f * base, 17f * base,
                        it
                    ) }
                // Centres the glyph in the 64-unit tile drawn just above.
                glyph(margin + 32f * base, height / 2f, 36f * base)
                text("name", state.label, box(textLeft, top, textWidth, nameSize * 1.3f), nameSize, WidgetColors.muted,
                    ellipsis = true, fixedSize = true)
                text("status", "Аварія", box(textLeft, top + nameSize * 1.3f + 4f * base, textWidth, statusSize * 1.2f), statusSize,
                    WidgetColors.emergency, medium = true, fixedSize = true)
                scene(box(sceneLeft, height / 2f - 36f * base, 80f * base, 72f * base))
            }
            CompactWidgets.Kind.EVENTS -> {
                val margin = width * 0.08f
                val top = height * 0.07f
                c.getDrawable(R.drawable.ic_widget_home)?.mutate()?.apply {
                    setTint(WidgetColors.accent)
                    setBounds(margin.roundToInt(), (top + 2f).roundToInt(), (margin + 16f).roundToInt(), (top + 2f + 16f).roundToInt())
                    draw(canvas)
                }
                text("name", state.label, box(margin + 16f + 6f, top, width * 0.84f - 16f - 6f, 20f), fitted(12f, 0.065f, width),
                    WidgetColors.muted, ellipsis = true, fixedSize = true)
                scene(box(width * 0.05f, top + 25f, width * 0.9f, height * 0.7f - 25f))
                // Clips to the card's rounded outline so the bottom band (the last 22% of height)
                // follows the corners. The saved count removes the clip afterwards.
                val save = canvas.save()
                canvas.clipPath(Path().apply {
                    addRoundRect(box(0.5f, 0.5f, width - 1f, height - 1f), minOf(26f, minOf(height / 2f, width / 2f)),
                        minOf(26f, minOf(height / 2f, width / 2f)), Path.Direction.CW)
                })
                canvas.drawRect(box(0f, height * 0.78f, width, height * 0.22f), Paint().apply { color = 0xff14281f.toInt() })
                canvas.restoreToCount(save)
                val size = fitted(24f, 0.15f, width)
                // Measures the word with the same typeface and size that `text` uses with
                // `fixedSize`, so the glyph and word can be centred as one group.
                val wordWidth = Paint().let { measure ->
                    measure.textSize = size
                    measure.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                    measure.measureText("Аварія")
                }
                // The glyph (28) plus an 8-unit gap plus the word is centred. For example, width
                // 160 and word 60 give startX 32, a glyph centre at 46 and text starting at 68.
                val startX = (width - 28f - 8f - wordWidth) / 2f
                glyph(startX + 14f, height * 0.89f, 28f)
                text("status", "Аварія", box(startX + 36f, height * 0.78f, wordWidth + 1f, height * 0.22f), size,
                    WidgetColors.emergency, medium = true, fixedSize = true)
            }
            CompactWidgets.Kind.MINI -> {
                // The glyph's centre is half its size below 12% of the height, which puts its top
                // edge at that line.
                glyph(width / 2f, width * 0.215f + height * 0.12f, width * 0.43f)
                text("status", "Аварія", box(width * 0.06f, height * 0.64f, width * 0.88f, height * 0.25f), fitted(12f, 0.18f, width),
                    WidgetColors.emergency, medium = true, align = Paint.Align.CENTER, fixedSize = true)
            }
        }
    }

    private fun events(state: CompactWidgetState, scale: Float) {
        val left = 18f * scale
        c.getDrawable(R.drawable.ic_widget_home)?.mutate()?.apply {
            setTint(WidgetColors.accent)
            setBounds(left.roundToInt(), (16f * scale).roundToInt(), (18f * scale + left).roundToInt(), (34f * scale).roundToInt())
            draw(canvas)
        }
        icon(state, width - 26f * scale, 26f * scale, 20f * scale, stateColor(state))
        text("name", state.label, box(44f * scale, 16f * scale, width - 89f * scale, 21f * scale), 14f * scale,
            medium = true, ellipsis = true)
        // `bodyHeight` is any height beyond 200 scaled units. It pushes the outage bar down by 15%
        // of it and the restoration bar by 55%, spreading the bars on tall widgets.
        val bodyHeight = (height - 200f * scale).coerceAtLeast(0f)
        // Draws a thin coloured accent bar, a caption that names the day when it is not today, and
        // the time below in medium weight.
        fun bar(role: String, instant: Instant?, top: Float, height: Float, textSize: Float, color: Int, full: String) {
            canvas.drawRoundRect(box(20f * scale, top, 3f * scale, height), 1.5f * scale, 1.5f * scale, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color })
            val date = instant?.atZone(NEXT_ZONE)?.toLocalDate()
            val today = now.atZone(NEXT_ZONE).toLocalDate()
            // A caption like "Відключення о" becomes "Відключення завтра о" for tomorrow or has a
            // dd.MM date inserted for another day. It stays unchanged for today or a missing time.
            val label = when {
                date == today.plusDays(1) -> "${full.removeSuffix(" о")} завтра о"
                date != null && date != today -> "${full.removeSuffix(" о")} ${date.format(DateTimeFormatter.ofPattern("dd.MM"))} о"
                else -> full
            }
            val size = if (role == "outage") 12f else 11f
            text("$role-caption", label, box(34f * scale, top - 2f * scale, width - 52f * scale, 15f * scale), size * scale,
                WidgetColors.muted)
            // A missing time shows a dash.
            text(role, instant?.clock() ?: "—", box(33f * scale, top + 14f * scale, width - 51f * scale, height - 14f * scale), textSize * scale, medium = true)
        }
        bar("outage", state.outage, 58f * scale + bodyHeight * 0.15f, 56f * scale, 32f, WidgetColors.hourly, "Відключення о")
        bar("restoration", state.restoration, 128f * scale + bodyHeight * 0.55f, 49f * scale, 28f, WidgetColors.accent, "Світло очікується о")
    }

    /**
     * The state colour is green when power is on, red when it is off or in an emergency, and grey
     * when unknown.
     */
    private fun stateColor(state: CompactWidgetState) = when {
        state.displayPower == true -> WidgetColors.accent
        state.displayPower == false || state.emergency -> WidgetColors.emergency
        else -> WidgetColors.muted
    }

    private fun icon(state: CompactWidgetState, cx: Float, cy: Float, size: Float, color: Int) {
        val power = state.displayPower
        // Unknown power uses the separate unknown glyph, which ignores `color`. Otherwise
        // `PowerGlyph.draw` receives the colour and `power == false`.
        if (power == null) WidgetUnknownGlyph.draw(canvas, cx, cy, size)
        else PowerGlyph.draw(canvas, cx, cy, size, color, power == false, false)
    }

    private fun strip(state: CompactWidgetState, scale: Float) {
        val center = height / 2f
        val margin = 12f * scale
        val iconLeft = margin
        Paint(Paint.ANTI_ALIAS_FLAG).apply { color = WidgetColors.background }
            .let { canvas.drawRoundRect(box(iconLeft, center - 32f * scale, 64f * scale, 64f * scale), 17f * scale, 17f * scale, it) }
        // The icon centre at 44×`scale` is the 12-unit margin plus half of the 64-unit tile.
        icon(state, 44f * scale, center, 36f * scale, stateColor(state))
        // The right-aligned countdown column takes a third of the width. The name and status
        // column fills the space between the icon tile and that column.
        val countdownWidth = width * 0.33f
        val textLeft = 92f * scale
        val countdownLeft = width - 18f * scale - countdownWidth
        val textWidth = (countdownLeft - margin - textLeft).coerceAtLeast(1f)
        text("name", state.label, box(textLeft, center - 27f * scale, textWidth, 16f * scale), 12f * scale,
            WidgetColors.muted, ellipsis = true)
        // Fitting to the reference "Світла немає" gives every status the same size. Longer
        // statuses are then ellipsized instead of being shrunk further.
        text("status", state.status, box(textLeft, center - 10f * scale, textWidth, 30f * scale), 21f * scale,
            medium = true, ellipsis = true, fitReference = "Світла немає")
        val countdown = state.countdown
        // With no countdown, the caption is empty and the value below shows a dash.
        val caption = if (countdown == null) "" else if (countdown.restore) "До відновлення" else "До відключення"
        text("countdown-caption", caption, box(countdownLeft, center - 27f * scale, countdownWidth, 16f * scale), 11f * scale,
            WidgetColors.muted, align = Paint.Align.RIGHT)
        text("countdown", countdown?.let { remaining(it.target) } ?: "—", box(countdownLeft, center - 7f * scale, countdownWidth, 26f * scale), 20f * scale,
            WidgetColors.accent, medium = true, align = Paint.Align.RIGHT)
    }

    private fun mini(state: CompactWidgetState, scale: Float) {
        // When power is off, the mini background is light red, so the text and icon switch to
        // dark.
        val color = if (state.displayPower == false) WidgetColors.background else if (state.emergency) WidgetColors.emergency else WidgetColors.ink
        icon(state, width / 2f, height * 0.34f, 38f * scale, if (state.displayPower == false) WidgetColors.background else stateColor(state))
        text("status", state.status, box(6f * scale, height * 0.64f, width - 12f * scale, 20f * scale), 12f * scale, color,
            medium = true, ellipsis = true, align = Paint.Align.CENTER, fitReference = "Світла немає")
    }

    private fun text(
        role: String,
        value: String,
        box: RectF,
        sp: Float,
        color: Int = WidgetColors.ink,
        medium: Boolean = false,
        ellipsis: Boolean = false,
        align: Paint.Align = Paint.Align.LEFT,
        fitReference: String? = null,
        fixedSize: Boolean = false
    ) {
        // Sizing runs in order: base size, then shrink to the box height, then shrink to the
        // reference width, then, only without ellipsis, shrink so the whole value fits the box
        // width.
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            typeface = Typeface.create(
                if (medium) "sans-serif-medium" else "sans-serif", Typeface.NORMAL
            )
            // Without `fixedSize`, the sp value goes through `applyDimension` and is divided by
            // density, giving the user's font scale in canvas units. With `fixedSize`, the
            // caller's size is used as is.
            textSize = if (fixedSize) sp else
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, c.resources.displayMetrics) / density
            val height = descent() - ascent()
            // For example, a 16-unit box with a 20-unit line height multiplies the size by 0.8.
            // The factor never exceeds 1.
            textSize *= minOf(1f, box.height() / height.coerceAtLeast(1f))
            if (fitReference != null) {
                val width = measureText(fitReference)
                textSize *= minOf(1f, (box.width() - 0.5f).coerceAtLeast(1f) / width.coerceAtLeast(1f))
            }
            if (!ellipsis && measureText(value) > box.width()) textSize *= box.width() / measureText(value)
        }
        // Only ellipsized text is truncated, at the end, to the box width (at least 1).
        val shown = if (ellipsis) TextUtils.ellipsize(value, paint, box.width().coerceAtLeast(1f), TextUtils.TruncateAt.END).toString() else value
        val width = paint.measureText(shown)
        val left = when (align) {
            Paint.Align.RIGHT -> box.right - width
            Paint.Align.CENTER -> box.centerX() - width / 2f
            else -> box.left
        }
        // Centres the line's ascent-to-descent height in the box. Because ascent is negative,
        // subtracting it moves from the top of the line to the baseline.
        val verticalOffset = (box.height() - (paint.descent() - paint.ascent())) / 2f + box.top
        val baseline = verticalOffset - paint.ascent()
        canvas.drawText(shown, left, baseline, paint)
        // The recorded bounds cover the drawn line's actual width, shifted by `dx` and `dy` into
        // widget coordinates.
        labels += Label(role, value, shown, RectF(left + dx, dy + verticalOffset, left + width + dx, paint.descent() + verticalOffset - paint.ascent() + dy), paint.textSize)
    }

    /** Minutes left until [target], rounded up and never negative. */
    private fun remaining(target: Long): String {
        // Adding 59 999 ms rounds partial minutes up: 61 seconds ahead gives (61 000 + 59 999) /
        // 60 000 = 2 minutes. A past target gives 0.
        val minutes = ((target - now.toEpochMilli() + 59_999) / 60_000).coerceAtLeast(0)
        return durationText(minutes)
    }
}
