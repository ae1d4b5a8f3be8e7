/*
 * Draws an accent bar under the selected label of a matching label row. The bar slides in from a
 * start position given as a fraction of the width. fraction() gives the current bar position in
 * the same form, so it can be passed as from to a new strip.
 */
package ua.callatix.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.animation.DecelerateInterpolator

class DayStrip(
    context: Context,
    private val colors: Palette,
    private val from: Float?
) : MatchingLabelRow(context, true) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var center = 0f
    private var ready = false
    private var animation: ValueAnimator? = null

    fun fraction(): Float = if (width > 0) center / width else 0f

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // With no selected child, the bar is not placed, and the next layout tries again.
        val selected = (0 until childCount).map { getChildAt(it) }.firstOrNull { it.isSelected } ?: return
        val target = (selected.left + selected.right) / 2f
        // The bar is placed on the first layout that has a selected child only, so later layouts
        // do not move it.
        if (ready) return
        ready = true
        if (from != null && ValueAnimator.areAnimatorsEnabled()) {
            // For example, from 0.25 on a 400 px strip starts the bar at 100 px.
            center = from * width
            animation = ValueAnimator.ofFloat(center, target).apply {
                duration = 260
                interpolator = DecelerateInterpolator()
                addUpdateListener { center = it.animatedValue as Float; invalidate() }
                start()
            }
        } else center = target
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        val density = resources.displayMetrics.density
        paint.color = colors.accent
        // The bar is 24 dp wide and 4 dp tall, centred on center, with its bottom 8 dp above the
        // bottom edge.
        canvas.drawRoundRect(
            center - 12 * density, height.toFloat() - 12 * density,
            center + 12 * density, height.toFloat() - 8 * density,
            2 * density, 2 * density, paint
        )
    }

    override fun onDetachedFromWindow() {
        animation?.cancel()
        super.onDetachedFromWindow()
    }
}
