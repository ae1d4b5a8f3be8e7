package ua.callatix.widget.core

import java.time.Duration
import java.time.Instant
import java.time.LocalDate

/**
 * Compact timeline helpers.
 *
 * All methods are pure: both the day and "now" are passed in, so they are deterministic under test.
 */
object Timeline {

    /**
     * Collapses the day into [stepMinutes]-minute bins taken from real [snapshot] segments.
     *
     * Per bin the dominant category is the one with the highest [Category.priority] among all
     * segments overlapping the bin. A bin with no categorized segment gets `null`; a bin is
     * uncertain only if some overlapping segment is uncertain.
     */
    fun bins(date: LocalDate, snapshot: Snapshot, now: Instant, stepMinutes: Int = 5): List<TimeBin> {
        require(stepMinutes in 1..60) { "Крок шкали має бути від 1 до 60 хвилин" }
        val dayStart = date.atStartOfDay(KYIV_ZONE).toInstant()
        val dayEnd = date.plusDays(1).atStartOfDay(KYIV_ZONE).toInstant()
        val segments = TimelineViewport(date).segments(snapshot, now)
        val bins = mutableListOf<TimeBin>()
        var cursor = dayStart
        while (cursor < dayEnd) {
            // minOf clips the last bin to midnight, so with a 7-minute step on a 24-hour day the
            // final bin is only 5 minutes. Days are measured between Kyiv midnights, so a
            // daylight-saving day yields 23 or 25 hours of bins.
            val next = minOf(cursor.plus(Duration.ofMinutes(stepMinutes.toLong())), dayEnd)
            // The overlap test is half-open, so a segment that only touches a bin edge does not
            // affect that bin.
            val overlapping = segments.filter { it.start < next && it.end > cursor }
            val dominant = overlapping.mapNotNull { it.category }.maxByOrNull { it.priority }
            val uncertain = overlapping.any { it.uncertain }
            bins += TimeBin(cursor, next, dominant, uncertain)
            cursor = next
        }
        return bins
    }

    /**
     * The single most relevant episode for the small widget's text: the one in progress now if any
     * (highest priority first, then the earliest start), otherwise the nearest upcoming one (ties
     * favor the higher priority). Null when there is no current or future event at all.
     */
    fun nextOutage(snapshot: Snapshot, now: Instant): Outage? {
        // An event with no end counts as ongoing and stays relevant indefinitely.
        val relevant = snapshot.allEvents().filter { it.end == null || it.end > now }
        // An event starting exactly at now counts as in progress, not upcoming.
        val inProgress = relevant.filter { it.start <= now }
        inProgress.maxWithOrNull(compareBy<Outage> { it.category.priority }.thenByDescending { it.start })
            ?.let { return it }
        return relevant.minWithOrNull(compareBy<Outage> { it.start }.thenByDescending { it.category.priority })
    }
}
