/*
 * Frame layout whose measured height is capped at 320 dp, whatever height its parent offers.
 */
package ua.callatix.widget

import android.view.View
import android.widget.FrameLayout

internal class ChooseBodyLayout(private val activity: MainActivity) : FrameLayout(activity) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val mode = View.MeasureSpec.getMode(heightMeasureSpec)
        // An unspecified height counts as 320 dp. For example, an exact 500 dp becomes at most 320
        // dp, while 200 dp stays at 200 dp.
        val available = if (mode == View.MeasureSpec.UNSPECIFIED) activity.dp(320) else View.MeasureSpec.getSize(heightMeasureSpec)
        super.onMeasure(
            widthMeasureSpec,
            View.MeasureSpec.makeMeasureSpec(minOf(activity.dp(320), available), View.MeasureSpec.AT_MOST),
        )
    }
}
