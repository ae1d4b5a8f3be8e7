/*
 * Maps a power state to an IconFamily glyph name and draws that glyph centred at cx, cy with the
 * given size and color. The badge variant first paints a backing disc.
 */
package ua.callatix.widget

import android.graphics.Canvas
import android.graphics.Paint

/**
 * Draws the power-state glyph (power or bulb icon, on or off) through [IconFamily].
 */
object PowerGlyph {
    /**
     * bulbs chooses the bulb family over the power family, and off chooses the "-off" name, so
     * bulbs=false with off=true draws "power-off".
     */
    fun draw(
        canvas: Canvas,
        cx: Float,
        cy: Float,
        size: Float,
        color: Int,
        off: Boolean,
        bulbs: Boolean,
    ) = IconFamily.draw(
        canvas,
        if (bulbs) if (off) "bulb-off" else "bulb-on" else if (off) "power-off" else "power-on",
        cx,
        cy,
        size,
        color,
        true,
    )

    /* the unknown power state icon */
    fun drawUnknown(
        canvas: Canvas,
        cx: Float,
        cy: Float,
        size: Float,
        color: Int,
    ) = IconFamily.draw(canvas, "power-unknown", cx, cy, size, color, true)

    /*
     * A question mark drawn over a filled circle of the background color.
     */
    fun drawUnknownBadge(
        canvas: Canvas,
        cx: Float,
        cy: Float,
        size: Float,
        color: Int,
        background: Int,
    ) {
        // A radius of size/2 makes the disc as wide as the glyph. The disc is drawn first so the
        // question mark lands on top, and a new Paint is created on each call.
        canvas.drawCircle(
            cx,
            cy,
            size / 2f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = background },
        )
        IconFamily.draw(canvas, "question", cx, cy, size, color, true)
    }
}
