/*
 * Draws the unknown-state power glyph, either plain or as a badge, by handing off to PowerGlyph
 * with fixed colors. Both forms share one glyph color, and the badge adds its own background
 * color.
 */
package ua.callatix.pwa.parity

import android.graphics.Canvas
import ua.callatix.widget.PowerGlyph
import ua.callatix.widget.next.WidgetColors

object WidgetUnknownGlyph {
    fun draw(canvas: Canvas, cx: Float, cy: Float, size: Float) =
        PowerGlyph.drawUnknown(canvas, cx, cy, size, color = WidgetColors.muted)

    fun badge(canvas: Canvas, cx: Float, cy: Float, size: Float) =
        PowerGlyph.drawUnknownBadge(
            canvas,
            cx,
            cy,
            size,
            color = WidgetColors.muted,
            background = WidgetColors.background,
        )
}
