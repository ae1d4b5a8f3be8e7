/*
 * Describes one displayed hour: its time range, its parts and a repeated flag, labelled with its
 * start as HH:mm in Kyiv time.
 */
package ua.callatix.widget.next

import java.time.Instant
import java.time.format.DateTimeFormatter

data class DisplayHour(val start: Instant, val end: Instant, val parts: List<Part>, val repeated: Boolean = false) {
  val label: String get() = start.atZone(NEXT_ZONE).format(DateTimeFormatter.ofPattern("HH:mm"))
}
