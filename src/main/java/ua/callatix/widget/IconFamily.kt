/*
 * Draws the app's icon family by id. The icon art is not in this tree, so each glyph is a plain
 * placeholder: one regular polygon in the given colour and size, filled for the full variant and
 * outlined for the line one, whose corner count (3 to 9) comes from the id so that different ids
 * are told apart. weatherId names the weather glyph for a WMO weather code.
 */
package ua.callatix.widget

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

object IconFamily {
    fun draw(canvas: Canvas, id: String, cx: Float, cy: Float, size: Float, color: Int, full: Boolean) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            style = if (full) Paint.Style.FILL else Paint.Style.STROKE
            strokeWidth = size / 12f
        }
        val corners = 3 + Math.floorMod(id.hashCode(), 7)
        val radius = size * 0.42f
        val path = Path()
        for (corner in 0 until corners) {
            val angle = -PI / 2 + 2 * PI * corner / corners
            val x = cx + radius * cos(angle).toFloat()
            val y = cy + radius * sin(angle).toFloat()
            if (corner == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        path.close()
        canvas.drawPath(path, paint)
    }

    fun weatherId(code: Int, day: Boolean): String = when (code) {
        0 -> if (day) "sun" else "moon"
        1, 2 -> "partly-cloudy"
        3 -> "cloud"
        45, 48 -> "fog"
        51, 53, 55, 56, 57 -> "drizzle"
        61, 63, 65, 66, 67 -> "rain"
        71, 73, 75, 77, 85, 86 -> "snow-cloud"
        80, 81, 82 -> "showers"
        95, 96, 99 -> "thunderstorm"
        else -> "question"
    }
}
