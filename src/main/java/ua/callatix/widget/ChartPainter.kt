/*
 * Renders one day's timeline into a bitmap, drawn in layers. The layers are a title, a track of
 * coloured category columns, diagonal hatching over uncertain runs, gridlines with labelled ticks,
 * and a now marker. An optional overlay can hide the track. Every size is in dp times pixelsPerDp,
 * and x positions are fractions of the zoned day mapped onto the image width.
 */
package ua.callatix.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import ua.callatix.widget.core.KYIV_ZONE
import ua.callatix.widget.core.Snapshot
import ua.callatix.widget.core.Timeline
import ua.callatix.widget.core.TimelineViewport

object ChartPainter {
    fun draw(
        width: Int,
        date: LocalDate,
        snapshot: Snapshot,
        now: Instant,
        colors: Palette,
        condensed: Boolean = false,
        height: Int? = null,
        pixelsPerDp: Float = 2f,
        unpublishedLabel: Boolean = false
    ): Bitmap {
        // Without an explicit height, the width is clamped to 240..1000. For example, 1200 becomes
        // 1000, but with height 80 it stays 1200.
        val imageWidth = if (height == null) width.coerceIn(240, 1000) else width.coerceAtLeast(1)
        val imageHeight = height?.coerceAtLeast(1) ?: if (condensed) 64 else 104
        // The floor keeps text and strokes from getting a zero or negative size.
        val scale = pixelsPerDp.coerceAtLeast(0.01f)
        val bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)

        p.color = colors.muted; p.textSize = (if (condensed) 9f else 11f) * scale; p.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        val today = now.atZone(KYIV_ZONE).toLocalDate()
        // Today and tomorrow are judged in KYIV_ZONE; other days repeat dd.MM, so the title shows
        // the date twice.
        val relative = if (date == today) "Сьогодні" else if (date == today.plusDays(1)) "Завтра" else date.format(DateTimeFormatter.ofPattern("dd.MM"))
        val title = "$relative · ${date.format(DateTimeFormatter.ofPattern("dd.MM"))}"
        // A title wider than the image is left out, not cut short.
        if (p.measureText(title) <= imageWidth) canvas.drawText(title, 0f, (if (condensed) 9f else 11f) * scale, p)

        val bins = Timeline.bins(date, snapshot, now)
        val top = (if (condensed) 12f else 17f) * scale
        // The space below the track is reserved for tick labels, and bottom stays at least one
        // scaled unit below top. For example, condensed at scale 2 with height 64 gives top 24 and
        // bottom 39.
        val bottom = (imageHeight - (if (condensed) 12.5f else 18.5f) * scale).coerceAtLeast(top + scale)
        p.isAntiAlias = false; p.color = colors.track; canvas.drawRect(0f, top, imageWidth.toFloat(), bottom, p)
        bins.forEachIndexed { index, bin ->
            // Each column overlaps the next slightly so no seams show between them.
            val x1 = imageWidth * index.toFloat() / bins.size
            val x2 = imageWidth * (index + 1f) / bins.size
            p.color = colors.category(bin.category); canvas.drawRect(x1, top, x2 + 0.3f, bottom, p)
        }

        p.isAntiAlias = true; p.color = colors.muted; p.alpha = 60; p.strokeWidth = 0.75f * scale
        var runStart = 0
        // Hatching is drawn once per run of consecutive uncertain bins, so the stripes continue
        // across neighbouring bins.
        while (runStart < bins.size) {
            if (!bins[runStart].uncertain) { runStart++; continue }
            var runEnd = runStart
            while (runEnd < bins.size && bins[runEnd].uncertain) runEnd++
            val x1 = runStart * imageWidth.toFloat() / bins.size
            val x2 = runEnd * imageWidth.toFloat() / bins.size
            val clip = canvas.save()
            canvas.clipRect(x1, top, x2, bottom)
            val height = bottom - top
            // Lines start one strip-height left of the run, so the rising diagonals also cover its
            // left corner. They are spaced 4.5 dp apart and clipped to the run.
            var x = x1 - height
            while (x < x2) { canvas.drawLine(x, bottom, x + height, top, p); x += 4.5f * scale }
            // Restoring the clip keeps the later gridlines and labels from being cut to this run.
            canvas.restoreToCount(clip)
            runStart = runEnd
        }
        p.alpha = 255; p.textSize = (if (condensed) 8f else 9.5f) * scale; p.typeface = Typeface.DEFAULT
        // The span runs from the zoned start of the day to the next one, so a day longer or
        // shorter than 24 hours still fills the whole width.
        val start = date.atStartOfDay(KYIV_ZONE).toInstant(); val end = date.plusDays(1).atStartOfDay(KYIV_ZONE).toInstant(); val span = Duration.between(start, end).seconds.toFloat()
        var lastLabelRight = -1f
        TimelineViewport(date).ticks().forEach { tick ->
            val x = Duration.between(start, tick.at).seconds / span * imageWidth
            // Setting color also resets alpha, so alpha is set again after it on every tick.
            p.color = colors.muted; p.strokeWidth = (if (tick.major) 0.85f else 0.5f) * scale; p.alpha = if (tick.major) 40 else 22
            canvas.drawLine(x, top, x, bottom, p)
            // Each tick has a faint gridline inside the track and a short full-alpha mark just
            // below it.
            p.alpha = 255; canvas.drawLine(x, bottom + 0.5f * scale, x, bottom + (if (tick.major) 3f else 2f) * scale, p)
            tick.label?.let { label ->
                val width = p.measureText(label)
                if (width <= imageWidth) {
                    // Labels are clamped inside the chart; one that would overlap the previous label
                    // is skipped, except the label at the start of the day.
                    val left = (x - width / 2).coerceIn(0f, (imageWidth - width).coerceAtLeast(0f))
                    if (left >= lastLabelRight + 2f * scale || tick.at == start) {
                        p.textAlign = Paint.Align.LEFT
                        canvas.drawText(label, left, imageHeight - (if (condensed) 2.5f else 5f) * scale, p)
                        // Only drawn labels move this edge, so a skipped label does not block the
                        // next one.
                        lastLabelRight = left + width
                    }
                }
            }
        }

        // The now line appears only when now falls within [start, end) of this date.
        if (now >= start && now < end) {
            val x = Duration.between(start, now).seconds / span * imageWidth
            p.color = colors.ink; p.strokeWidth = 1.5f * scale
            canvas.drawLine(x, top - 2f * scale, x, bottom + 2f * scale, p)
        }
        if (unpublishedLabel) {
            // Paints over the track, hatching and gridlines inside it; the title, tick labels and
            // marks below stay visible.
            p.color = colors.track; canvas.drawRect(0f, top, imageWidth.toFloat(), bottom, p)
            p.color = colors.muted; p.textAlign = Paint.Align.CENTER; p.textSize = 12f * scale
            val label = "Графік не сформовано"
            // The text shrinks to fit the width minus 4 dp on each side. For example, at width 200
            // and scale 2, a label 230 wide scales by 184/230 = 0.8.
            if (p.measureText(label) > imageWidth - 8f * scale) p.textSize *= ((imageWidth - 8f * scale) / p.measureText(label)).coerceAtLeast(0.1f)
            // Subtracting half of ascent plus descent centres the text vertically in the track.
            canvas.drawText(label, imageWidth / 2f, (top + bottom) / 2f - (p.ascent() + p.descent()) / 2f, p)
        }
        return bitmap
    }
}
