/*
 * Button that draws a short accent bar along its bottom edge while it is selected and
 * showIndicator is true.
 */
package ua.callatix.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.widget.Button
import kotlin.math.min

class DayTab(context: Context, private val colors: Palette) : Button(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    var showIndicator: Boolean = true

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (isSelected && showIndicator) {
            val density = resources.displayMetrics.density
            // The bar is 24 dp wide but never wider than 60% of the button. For example, at
            // density 2 a 30 px button gets min(48, 18) = 18 px.
            val widthPx = min(24 * density, width * 0.6f)
            paint.color = colors.accent
            canvas.drawRoundRect(
                (width - widthPx) / 2, height - 4 * density,
                (width + widthPx) / 2, height.toFloat(),
                2 * density, 2 * density, paint
            )
        }
    }
}
