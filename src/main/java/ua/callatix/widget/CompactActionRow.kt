/*
 * Lays out action children side by side with equal weights, or stacks them full-width when the
 * font scale is 1.5 or more. Before each measure, it rewrites each child's layout params to suit
 * the chosen orientation, replacing them only when they differ. It also forces TextView children
 * onto a single line with no ellipsis.
 */
package ua.callatix.widget

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import android.view.ViewGroup

class CompactActionRow(context: Context) : MatchingLabelRow(context, true, true, 10f) {
  override fun onMeasure(w: Int, h: Int) {
    // For example, a font scale of 1.3 stays horizontal and 1.5 stacks.
    orientation = if (resources.configuration.fontScale >= 1.5f) VERTICAL else HORIZONTAL
    for (i in 0 until childCount) {
      val child = getChildAt(i)
      val lp = LinearLayout.LayoutParams(
        if (orientation == HORIZONTAL) 0 else ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
        if (orientation == HORIZONTAL) 1f else 0f,
      )
      if (orientation == HORIZONTAL) {
        // Each inner edge gets 4 dp, so neighbours are 8 dp apart and the outer edges get no
        // margin.
        if (i > 0) lp.leftMargin = px(4)
        if (i < childCount - 1) lp.rightMargin = px(4)
      } else if (i > 0) lp.topMargin = px(8)
      // The cast throws ClassCastException if a child carries any other layout-params type.
      val current = child.layoutParams as LinearLayout.LayoutParams
      // Params are replaced only on a real difference, because assigning `layoutParams` requests
      // another layout pass. Params with relative margins are always replaced, since start/end
      // margins would override the left/right values set here.
      if (current.isMarginRelative || current.width != lp.width || current.weight != lp.weight ||
        current.height != lp.height || current.leftMargin != lp.leftMargin ||
        current.rightMargin != lp.rightMargin || current.topMargin != lp.topMargin ||
        current.bottomMargin != 0
      ) {
        child.layoutParams = lp
      }
      (child as? TextView)?.apply {
        isSingleLine = true
        ellipsize = null
      }
    }
    super.onMeasure(w, h)
  }
  private fun px(n: Int): Int = (n * resources.displayMetrics.density).toInt()
}
