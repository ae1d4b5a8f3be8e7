/*
 * Expects exactly two children: a label group whose first child is a TextView, then a control.
 * onMeasure sets the stacked flag that onLayout reads, so layout follows measure.
 */
package ua.callatix.widget

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import kotlin.math.ceil
import kotlin.math.max

/**
 * Places the label group and the control side by side, stacking the control under the
 * label when the label text would not fit next to it.
 */
class ReminderLeadRow(context: Context) : ViewGroup(context) {
    /**
     * The same 16 dp gap separates the children horizontally and vertically.
     */
    private val gap = (16 * resources.displayMetrics.density).toInt()
    private var stacked = false

    override fun onMeasure(w: Int, h: Int) {
        val width = MeasureSpec.getSize(w)
        val label = getChildAt(0) as ViewGroup
        val text = label.getChildAt(0) as TextView
        val control = getChildAt(1)
        // The control is measured first, up to the full width, so the label's remaining width is
        // known.
        control.measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
        )
        // Desired is the text's single-line width plus padding. Example: width 400, control 120,
        // gap 48 leaves 232; text needing 250 stacks.
        val desired = ceil(text.paint.measureText(text.text.toString())).toInt() +
            text.paddingLeft + text.paddingRight
        stacked = width - control.measuredWidth - gap < desired
        label.measure(
            MeasureSpec.makeMeasureSpec(
                if (stacked) width else (width - control.measuredWidth - gap).coerceAtLeast(0),
                MeasureSpec.EXACTLY,
            ),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
        )
        setMeasuredDimension(
            width,
            resolveSize(
                if (stacked) label.measuredHeight + gap + control.measuredHeight
                else max(label.measuredHeight, control.measuredHeight),
                h,
            ),
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val label = getChildAt(0)
        val control = getChildAt(1)
        label.layout(0, 0, label.measuredWidth, label.measuredHeight)
        // Stacked puts the control one gap below the label; otherwise it is centered vertically.
        val y = if (stacked) label.bottom + gap else (height - control.measuredHeight) / 2
        // The control is always right-aligned.
        control.layout(width - control.measuredWidth, y, width, y + control.measuredHeight)
    }
}
