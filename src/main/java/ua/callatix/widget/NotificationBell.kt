/*
 * Draws a stroked bell on a clickable view of at least 48 dp, in the accent color when enabled and
 * in the muted color with a diagonal slash when not.
 */
package ua.callatix.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View

class NotificationBell(
    context: Context,
    private val colors: Palette,
    private val enabled: Boolean
) : View(context) {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        isClickable = true
        isFocusable = true
        minimumWidth = dp(48)
        minimumHeight = dp(48)
    }

    private fun dp(n: Int): Int = (n * resources.displayMetrics.density).toInt()

    /**
     * Asks for 48 dp each way, but resolveSize lets the parent's spec limit or override it.
     */
    override fun onMeasure(w: Int, h: Int) =
        setMeasuredDimension(
            resolveSize(dp(48), w),
            resolveSize(dp(48), h),
        )

    /**
     * Reported to accessibility services as a button.
     */
    override fun getAccessibilityClassName(): CharSequence = "android.widget.Button"

    override fun onDraw(c: Canvas) {
        val d = resources.displayMetrics.density
        val s = c.save()
        // Centers the 28 dp-high drawing vertically; the horizontal offset stays zero.
        c.translate(0f, (height - 28 * d) / 2f)
        // After scaling, the path coordinates below are in dp units.
        c.scale(d, d)
        p.color = if (enabled) colors.accent else colors.muted
        p.strokeWidth = 2f
        p.style = Paint.Style.STROKE
        p.strokeCap = Paint.Cap.ROUND
        p.strokeJoin = Paint.Join.ROUND
        val bell = Path().apply {
            moveTo(5f, 21f)
            lineTo(8f, 17f)
            lineTo(8f, 12f)
            cubicTo(8f, 4f, 20f, 4f, 20f, 12f)
            lineTo(20f, 17f)
            lineTo(23f, 21f)
            close()
        }
        c.drawPath(bell, p)
        c.drawArc(RectF(11f, 20f, 17f, 26f), 0f, 180f, false, p)
        c.drawLine(14f, 3f, 14f, 5f, p)
        if (!enabled) c.drawLine(3f, 3f, 25f, 25f, p)
        c.restoreToCount(s)
    }
}
