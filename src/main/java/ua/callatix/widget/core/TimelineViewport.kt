/*
 * Models a zoomable, pannable window over one calendar day in KYIV_ZONE, together with a selected
 * instant. The navigation calls zoomTo, pan and select return a new viewport instead of changing
 * this one. The constructor clamps the window start and the selection into the day, so every
 * instance is consistent. fractionAt and instantAt convert between instants and 0..1 positions.
 * ticks builds the axis marks, and segments cuts a Snapshot's events into categorised, possibly
 * uncertain stretches.
 */
package ua.callatix.widget.core

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlin.math.roundToLong

class TimelineViewport(
    val date: LocalDate,
    val zoom: TimelineZoom = TimelineZoom.DAY,
    windowStart: Instant? = null,
    selectedAt: Instant? = null,
) {
    val dayStart: Instant = date.atStartOfDay(KYIV_ZONE).toInstant()
    val dayEnd: Instant = date.plusDays(1).atStartOfDay(KYIV_ZONE).toInstant()

    // Visible width, never longer than the (possibly DST-shortened or lengthened) day.
    private val duration: Duration =
        minOf(
            Duration.between(dayStart, dayEnd),
            zoom.minutes?.let { Duration.ofMinutes(it) } ?: Duration.between(dayStart, dayEnd),
        )
    /**
     * Clamped so the window never runs past dayEnd. With DAY zoom the duration equals the whole
     * day, so the range collapses and start is always dayStart.
     */
    val start: Instant = (windowStart ?: dayStart).coerceIn(dayStart, dayEnd.minus(duration))
    val end: Instant = start.plus(duration)
    /**
     * The selection is clamped to the whole day, not to the window, so it can lie outside
     * start..end.
     */
    val selectedAt: Instant = (selectedAt ?: start).coerceIn(dayStart, dayEnd)

    /**
     * Instants outside the window pin to 0 or 1. For example, on SIX_HOURS (360 minutes) an
     * instant 90 minutes after start gives 0.25.
     */
    fun fractionAt(at: Instant): Double =
        (Duration.between(start, at).toMillis().toDouble() / duration.toMillis()).coerceIn(0.0, 1.0)

    fun instantAt(fraction: Double): Instant =
        start.plusMillis((duration.toMillis() * fraction.coerceIn(0.0, 1.0)).roundToLong())

    fun zoomTo(next: TimelineZoom): TimelineViewport {
        // Centres the new window on the selection. The constructor then clamps it, so near
        // midnight the selection ends up off centre.
        val width = next.minutes?.let { Duration.ofMinutes(it) } ?: Duration.between(dayStart, dayEnd)
        return TimelineViewport(date, next, selectedAt.minus(width.dividedBy(2)), selectedAt)
    }

    fun pan(windows: Double): TimelineViewport {
        // windows is measured in window widths: 0.5 on HOUR zoom moves 30 minutes, before the
        // result is clamped to the day.
        val nextStart = start.plusMillis((duration.toMillis() * windows).roundToLong())
            .coerceIn(dayStart, dayEnd.minus(duration))
        // The selection moves by the shift actually applied after clamping and is kept inside the
        // new window.
        val nextSelected =
            selectedAt.plus(Duration.between(start, nextStart)).coerceIn(nextStart, nextStart.plus(duration))
        return TimelineViewport(date, zoom, nextStart, nextSelected)
    }

    fun select(at: Instant): TimelineViewport {
        // An instant outside this day switches the viewport to the local date that contains it.
        val nextDate =
            if (at >= dayStart && at < dayEnd) date else at.atZone(KYIV_ZONE).toLocalDate()
        val nextStart =
            if (nextDate == date && at >= start && at < end) start else at.minus(duration.dividedBy(2))
        return TimelineViewport(nextDate, zoom, nextStart, at)
    }

    fun ticks(): List<TimelineTick> {
        val stepMinutes = when (zoom) {
            TimelineZoom.DAY -> 60L
            TimelineZoom.SIX_HOURS -> 15L
            TimelineZoom.HOUR -> 5L
        }
        val stepMillis = stepMinutes * 60_000L
        val first = dayStart.toEpochMilli()
        // Rounds up to the step. On HOUR zoom with start 7 minutes after dayStart, the first tick
        // falls 10 minutes after dayStart.
        val current = start.toEpochMilli()
        // First tick at or after the window start, aligned to the step from the day start.
        val firstTick = first + ((current - first + stepMillis - 1) / stepMillis) * stepMillis
        return generateSequence(Instant.ofEpochMilli(firstTick)) { it.plusMillis(stepMillis) }
            .takeWhile { it <= end }
            .map { tick ->
                val zoned = tick.atZone(KYIV_ZONE)
                // The tick at dayEnd is labelled 24 instead of the next day's 00.
                val day = tick == dayEnd
                // A tick is major every 6 hours on DAY, on each full hour on SIX_HOURS and every
                // quarter hour on HOUR. Only major ticks get a label.
                val major = day || when (zoom) {
                    TimelineZoom.DAY -> zoned.hour % 6 == 0
                    TimelineZoom.SIX_HOURS -> zoned.minute == 0
                    TimelineZoom.HOUR -> zoned.minute % 15 == 0
                }
                val label = when {
                    !major -> null
                    day -> if (zoom == TimelineZoom.DAY) "24" else "24:00"
                    else -> {
                        val pattern = if (zoom == TimelineZoom.DAY) "HH" else "HH:mm"
                        val offsets = KYIV_ZONE.rules.getValidOffsets(zoned.toLocalDateTime())
                        // A local time that occurs twice (DST fall-back) is marked as first or second.
                        zoned.format(DateTimeFormatter.ofPattern(pattern)) + when {
                            offsets.size < 2 -> ""
                            // The offset equal to the first listed valid offset gets ¹, and the
                            // other one gets ².
                            zoned.offset == offsets.first() -> "\u00B9"
                            else -> "\u00B2"
                        }
                    }
                }
                TimelineTick(tick, label, major)
            }
            .toList()
    }

    /**
     * Cuts [start, end] at now, at the emergency boundaries and at every visible event's start and
     * end. Each adjacent pair of distinct sorted points becomes one segment.
     */
    fun segments(snapshot: Snapshot, now: Instant): List<TimelineSegment> {
        val visible = snapshot.allEvents().filter { it.overlaps(start, end) }
        val boundaries = listOf(start, end, now) +
            snapshot.emergency.boundaries(start, end, snapshot.plans) +
            visible.flatMap { listOfNotNull(it.start, it.end) }
        val points = boundaries.filter { it in start..end }.distinct().sorted()
        val dayFresh = snapshot.isDayFresh(date, now)
        return points.zipWithNext { a, b ->
            val activeEmergency = visible.any {
                // An open-ended emergency that began before b, in a segment ending after now,
                // makes the segment uncertain unless it is confirmed.
                it.category == Category.EMERGENCY && it.end == null && it.start < b && b > now
            }
            val events = visible.filter {
                // Open-ended emergencies only count for segments that begin before now, so they
                // are not coloured into the future.
                it.overlaps(a, b) &&
                    (it.category != Category.EMERGENCY || it.end != null || a < now)
            }
            // The overlapping event with the highest priority sets the category, which is null
            // when nothing overlaps.
            val category = events.maxByOrNull { it.category.priority }?.category
            val confirmedLive = events.any {
                it.category == Category.EMERGENCY && (it.end != null || b <= now)
            } &&
                Category.EMERGENCY !in snapshot.failures &&
                snapshot.categories[Category.EMERGENCY]?.isFresh(now) == true
            // The checks run in order, and a confirmed emergency overrides all the others. An
            // empty segment is uncertain only when the day is not known. A segment with events is
            // uncertain unless every event has a real, non-planned end.
            val uncertain = when {
                confirmedLive -> false
                activeEmergency -> true
                snapshot.emergency.uncertain(a, snapshot.plans, now) -> true
                !dayFresh -> true
                events.isEmpty() -> !snapshot.knownDay(date, now)
                else -> !events.all { it.end != null && !it.plannedEnd }
            }
            TimelineSegment(a, b, category, uncertain)
        }
    }

    /**
     * Events are sorted by start, with ties broken by higher priority first. An event starting
     * exactly at selectedAt is skipped in both directions, and among equal starts the backward
     * search also picks the higher priority.
     */
    fun adjacentEvent(snapshot: Snapshot, forward: Boolean): Outage? {
        val events = snapshot.allEvents()
            .sortedWith(compareBy<Outage> { it.start }.thenByDescending { it.category.priority })
        return if (forward) {
            events.firstOrNull { it.start > selectedAt }
        } else {
            events.filter { it.start < selectedAt }
                .maxWithOrNull(compareBy<Outage> { it.start }.thenBy { it.category.priority })
        }
    }

    companion object {
        fun eventsAt(snapshot: Snapshot, at: Instant): List<Outage> =
            snapshot.allEvents()
                .filter { it.start <= at && (it.end == null || it.end > at) }
                .sortedByDescending { it.category.priority }

        /**
         * Appends the UTC offset only for a local time that occurs twice, so the two readings can
         * be told apart.
         */
        fun describeTime(at: Instant): String {
            val zoned = at.atZone(KYIV_ZONE)
            val repeated =
                KYIV_ZONE.rules.getValidOffsets(zoned.toLocalDateTime()).size > 1
            return zoned.format(DateTimeFormatter.ofPattern("dd.MM \u00B7 HH:mm")) +
                if (repeated) " (UTC${zoned.offset.id})" else ""
        }
    }
}
