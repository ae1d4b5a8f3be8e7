/*
 * Lays out a heading title with the notification bell placed just after it, both vertically
 * centred in the row. The title is marked as an accessibility heading and tagged for lookup.
 * Measuring gives the title whatever width is left after reserving room for the bell. The bell is
 * fixed at 48 dp square, and the row is as tall as the taller child.
 */
package ua.callatix.widget

import android.content.Context
import android.graphics.Typeface
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.ViewCompat
import kotlin.math.max

class BellHeading(
  context: Context,
  colors: Palette,
  val bell: NotificationBell,
) : ViewGroup(context) {
  private val title = TextView(context).apply {
    text = "Сповіщення"; textSize = 20f; setTextColor(colors.ink)
    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    tag = "notification_heading"
    ViewCompat.setAccessibilityHeading(this, true)
  }
  private val d = resources.displayMetrics.density
  init {
    addView(title)
    addView(bell)
  }

  override fun onMeasure(w: Int, h: Int) {
    val width = MeasureSpec.getSize(w)
    // Leave room for the 48 dp bell plus a 4 dp gap after the title.
    val textWidth = (width - 52 * d).toInt().coerceAtLeast(0)
    title.measure(
      MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST),
      MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
    )
    bell.measure(
      MeasureSpec.makeMeasureSpec((48 * d).toInt(), MeasureSpec.EXACTLY),
      MeasureSpec.makeMeasureSpec((48 * d).toInt(), MeasureSpec.EXACTLY),
    )
    // The height comes from the taller child. A single 20 sp line is usually shorter than 48 dp,
    // so the bell usually sets the height.
    setMeasuredDimension(width, resolveSize(max(title.measuredHeight, bell.measuredHeight), h))
  }

  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    val y = (height - title.measuredHeight) / 2
    title.layout(0, y, title.measuredWidth, y + title.measuredHeight)
    // The bell follows the title's actual end rather than the row's right edge. This relies on
    // `title.layout` having run first so that `title.right` is current.
    val x = title.right + (4 * d).toInt()
    val by = (height - bell.measuredHeight) / 2
    bell.layout(x, by, x + bell.measuredWidth, by + bell.measuredHeight)
  }
}
