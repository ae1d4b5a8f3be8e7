/*
 * A row that stacks its children vertically when their natural widths are too wide for one line.
 */
package ua.callatix.widget

import android.content.Context
import android.widget.LinearLayout

class AdaptiveActionRow(context: Context) : LinearLayout(context) {
    // Stacks the children vertically when their natural widths don't fit in one row.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val available = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        val needed = (0 until childCount).sumOf { getChildAt(it).run {
            // UNSPECIFIED gives each child's natural width. super.onMeasure then measures the
            // children again with the real specs.
            measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            measuredWidth
        } }
        // Example: 300 px available and children of 120 and 200 px need 320, so the row goes
        // vertical.
        orientation = if (needed > available) VERTICAL else HORIZONTAL
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
