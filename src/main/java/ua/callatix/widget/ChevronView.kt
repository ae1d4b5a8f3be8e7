/*
 * Draws a rounded, stroked V centred in the view, pointing down when collapsed and up when
 * expanded. The view is hidden from accessibility services.
 */
package ua.callatix.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

class ChevronView(context: Context, private val color: Int, private val expanded: Boolean) : View(context) {
  init { importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO }

  override fun onDraw(c: Canvas) {
    val d = resources.displayMetrics.density
    val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      this.color = this@ChevronView.color
      style = Paint.Style.STROKE; strokeWidth = 2.5f * d
      strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    val y = height / 2f
    // `s` mirrors the vertical offsets. When collapsed, the arms start at y − 4 dp and the tip is
    // at y + 4 dp, giving a down arrow. When expanded, the offsets swap.
    val s = if (expanded) -1 else 1
    val path = Path().apply {
      moveTo(width / 2f - 8 * d, y - 4 * d * s)
      lineTo(width / 2f, y + 4 * d * s)
      lineTo(width / 2f + 8 * d, y - 4 * d * s)
    }
    c.drawPath(path, p)
  }
}
