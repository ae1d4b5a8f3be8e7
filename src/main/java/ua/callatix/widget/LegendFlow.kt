/*
 * Sizes and places legend entries, usually rows of a swatch plus a label. onMeasure first tries
 * the 14 sp text size with every entry in one row. If that is too wide, it searches whole pixel
 * sizes down to 11 sp for the largest size that still fits on one row. It then measures the row
 * wrapping at the chosen size. onLayout repeats the same wrapping rule so that the placed rows
 * match the measured height. Text size and swatch size are written into the children themselves,
 * so each measure pass changes them.
 */
package ua.callatix.widget

import android.content.Context
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.ceil
import kotlin.math.max

/** Wraps legend entries into rows (16 dp column gap, 10 dp line gap), shrinking text to fit one row when possible. */
class LegendFlow(context: Context) : ViewGroup(context) {
    private val gap = (16 * resources.displayMetrics.density).toInt()
    private val lineGap = (10 * resources.displayMetrics.density).toInt()

    override fun generateDefaultLayoutParams() =
        LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = (MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight).coerceAtLeast(0)
        val baseText = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, resources.displayMetrics)
        val minText = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11f, resources.displayMetrics)
        var target = baseText

        // Sets text and swatch sizes on every LinearLayout child, then measures each child without
        // limits. It returns the width all entries need in a single row, gaps included. The swatch
        // scales from 20 dp with the text: at density 2 the base is 28 px, so 22 px text gives a
        // swatch of 31 px.
        fun applySize(text: Float): Int {
            var total = gap * (childCount - 1).coerceAtLeast(0)
            for (index in 0 until childCount) {
                val item = getChildAt(index)
                (item as? LinearLayout)?.let { row ->
                    for (child in 0 until row.childCount) {
                        val view = row.getChildAt(child)
                        if (view is TextView) view.setTextSize(TypedValue.COMPLEX_UNIT_PX, text)
                        if (view is LegendSample) {
                            val size = (20f * resources.displayMetrics.density * text / baseText)
                                .toInt().coerceAtLeast(1)
                            view.layoutParams.width = size
                            view.layoutParams.height = size
                        }
                    }
                }
                getChildAt(index).measure(
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                )
                total += getChildAt(index).measuredWidth
            }
            return total
        }

        // This is a binary search over integer pixels that rounds the midpoint up, so it always
        // moves forward. With a range of 22 to 28 px, the search tests 25 (fits), then 27 (too
        // wide), then 26 (fits), and keeps 26. If no size fits, low stays at the minimum and the
        // rows wrap.
        if (applySize(baseText) > width) {
            var low = ceil(minText).toInt()
            var high = baseText.toInt().coerceAtLeast(low)
            while (low < high) {
                val middle = (low + high + 1) / 2
                if (applySize(middle.toFloat()) <= width) low = middle else high = middle - 1
            }
            target = low.toFloat()
        }
        // The search's last probe may have failed, so the chosen size is applied again before the
        // real measure.
        applySize(target)

        var x = 0
        var y = 0
        var rowHeight = 0
        for (index in 0 until childCount) {
            val item = getChildAt(index)
            // AT_MOST caps any entry wider than the available width at that width.
            item.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
            )
            // A row breaks only after it already holds an entry. An entry that is too wide by
            // itself still gets its own row, and no empty row is made.
            if (x > 0 && x + gap + item.measuredWidth > width) {
                y += rowHeight + lineGap
                x = 0
                rowHeight = 0
            }
            if (x > 0) x += gap
            x += item.measuredWidth
            rowHeight = max(rowHeight, item.measuredHeight)
        }
        // The width always takes the full spec size. The height is resolved from the wrapped rows
        // plus padding.
        setMeasuredDimension(
            MeasureSpec.getSize(widthMeasureSpec),
            resolveSize(paddingTop + y + rowHeight + paddingBottom, heightMeasureSpec),
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var x = paddingLeft
        var y = paddingTop
        var rowHeight = 0
        val end = width - paddingRight
        for (index in 0 until childCount) {
            val item = getChildAt(index)
            // This uses the same break rule as onMeasure, offset by padding, so the rows land
            // where their height was counted.
            if (x > paddingLeft && x + gap + item.measuredWidth > end) {
                y += rowHeight + lineGap
                x = paddingLeft
                rowHeight = 0
            }
            if (x > paddingLeft) x += gap
            item.layout(x, y, x + item.measuredWidth, y + item.measuredHeight)
            x += item.measuredWidth
            rowHeight = max(rowHeight, item.measuredHeight)
        }
    }
}
