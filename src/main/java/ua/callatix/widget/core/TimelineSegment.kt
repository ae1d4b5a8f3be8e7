/*
 * A day span with an optional category; Timeline.bins folds overlapping spans into fixed-step
 * cells.
 */
package ua.callatix.widget.core

import java.time.Instant

data class TimelineSegment(val start: Instant, val end: Instant, val category: Category?, val uncertain: Boolean)
