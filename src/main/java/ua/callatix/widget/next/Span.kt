/*
 * Models an interval of a kind, with no end when end is null.
 */
package ua.callatix.widget.next

import java.time.Instant

data class Span(val start: Instant, val end: Instant?, val kind: Kind) {
  /**
   * This is a half-open test, so a span that ends exactly at a does not overlap.
   */
  fun overlaps(a: Instant, b: Instant) = start < b && (end == null || end > a)
}
