/*
 * Scales text by a widget's reported size: forSize derives the factor, and textPx applies it to an
 * sp size with a dp floor.
 */
package ua.callatix.widget

import android.content.Context
import android.util.SizeF
import android.util.TypedValue

/**
 * Text scale for a widget's reported size; [short] marks heights below 320.
 */
data class WidgetSizing(val factor: Float = 1f, val short: Boolean = false) {
    /** Scaled sp size in pixels, never below [minimumDp] converted to pixels. */
    fun textPx(context: Context, preferredSp: Float, minimumDp: Float): Float {
        val metrics = context.resources.displayMetrics
        val scaled = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, preferredSp * factor, metrics)
        // The floor is converted with density alone, so it does not change with the user's font
        // scale.
        return scaled.coerceAtLeast(minimumDp * metrics.density)
    }

    companion object {
        fun forSize(size: SizeF): WidgetSizing {
            // The factor is the smallest of 1, width/360 and height/320, floored at 0.35. For
            // example, 180x400 gives 0.5, while 100x100 gives 0.278, which is raised to 0.35 and
            // marked short.
            val scale = minOf(1f, size.width / 360f, size.height / 320f).coerceAtLeast(.35f)
            return WidgetSizing(scale, short = size.height < 320f)
        }
    }
}
