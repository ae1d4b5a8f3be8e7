package ua.callatix.widget.core

import java.time.Instant

/** One small-widget cell: the dominant category in the bin plus whether any slot was assumed. */
data class TimeBin(val start: Instant, val end: Instant, val category: Category?, val uncertain: Boolean)
