/*
 * Draws one legend swatch in layers. First comes a rounded background. Next comes an optional
 * outage colour, which fills the whole swatch or only its top half and is clipped to the rounded
 * shape. Then comes a border: 2 dp in the accent colour for the current cell, or 1 dp muted for a
 * half cell. Last, except on the current cell, comes a power glyph placed in whichever area the
 * fill covers.
 */
package ua.callatix.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import kotlin.math.min

import ua.callatix.widget.core.Category
import ua.callatix.widget.core.OutageKind

/** Small legend swatch showing how a schedule cell is drawn. */
class LegendSample(
    context: Context,
    private val colors: Palette,
    private val category: Category? = null,
    private val current: Boolean = false,
    private val half: Boolean = false,
    private val kind: OutageKind? = null,
) : View(context) {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        // The swatch sits next to a text label, so it is hidden from screen readers.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onDraw(c: Canvas) {
        val s = resources.displayMetrics.density
        val r = 5f * s
        val r2 = s / 2f
        // The half-dp inset keeps a centred 1 dp border inside the view's bounds.
        val area = RectF(r2, r2, width - r2, height - r2)
        p.style = Paint.Style.FILL
        p.color = colors.background
        c.drawRoundRect(area, r, r, p)
        category?.let {
            val save = c.save()
            val clip = Path().apply { addRoundRect(area, r, r, Path.Direction.CW) }
            // The clip stops the square fill from covering the rounded corners.
            c.clipPath(clip)
            p.color = colors.outage(it, kind)
            c.drawRect(0f, 0f, width.toFloat(), if (half) height / 2f else height.toFloat(), p)
            c.restoreToCount(save)
        }

        if (current || half) {
            p.style = Paint.Style.STROKE
            p.color = if (current) colors.accent else colors.muted
            p.strokeWidth = if (current) 2f * s else 1f * s
            c.drawRoundRect(area, r, r, p)
        }

        if (!current) {
            // In a half cell the glyph is centred in the top quarter-height band. Its size is the
            // smaller of 60% of the width and 30% (half) or 60% of the height. The glyph takes the
            // outage-icon colour on coloured fills.
            PowerGlyph.draw(
                c,
                width / 2f,
                if (half) height / 4f else height / 2f,
                min(width * 0.6f, if (half) height * 0.3f else height * 0.6f),
                if (category != null) colors.outageIcon else colors.accent,
                category != null,
                AppAppearance.bulbs(context),
            )
        }
    }
}
