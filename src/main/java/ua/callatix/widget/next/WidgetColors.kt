/*
 * Holds the widget's ARGB colors as Int constants. toInt() keeps the bit pattern, so the FF alpha
 * byte makes every value negative.
 */
package ua.callatix.widget.next

object WidgetColors {
  const val background = 0xFF14251E.toInt()
  const val surface = 0xFF20382C.toInt()
  const val track = 0xFF43594C.toInt()
  const val ink = 0xFFF0F3E8.toInt()
  const val muted = 0xFFBCC9BD.toInt()
  const val accent = 0xFFC1D99A.toInt()
  const val planned = 0xFFAD9CD1.toInt()
  const val unplanned = 0xFF78579F.toInt()
  const val emergency = 0xFFDF8272.toInt()
  const val power = 0xFF526D4C.toInt()
  const val hourly = 0xFFD9A746.toInt()
}
