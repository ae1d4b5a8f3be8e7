/*
 * Models one calendar day of a power schedule: event spans are cut at every boundary into parts,
 * each part takes the highest-priority kind, and those parts feed both the minute totals and the
 * half-hour display grid. When the publication is unavailable or not "reported", timerAllowed is
 * false, and totals, eventAt, next and possibleAt return their empty answers. planEvents is used
 * for parts, while eventAt, next and continuousEnd always read the live events list. Day bounds
 * come from NEXT_ZONE, so a day may not be exactly 24 hours where that zone shifts clocks.
 */
package ua.callatix.widget.next

import java.time.Duration
import java.time.Instant
import java.time.LocalDate

data class DayPlan(
    val date: LocalDate,
    val events: List<Span>,
    val known: Boolean,
    val state: String,
    val fresh: Boolean,
    val publishedEvents: List<Span>? = null,
    val publicationAvailable: Boolean = known,
    val applicability: String = if (known) "reported" else "unconfirmed",
    val possible: List<Part> = emptyList(),
) {
    val start: Instant get() = date.atStartOfDay(NEXT_ZONE).toInstant()
    val end: Instant get() = date.plusDays(1).atStartOfDay(NEXT_ZONE).toInstant()
    val timerAllowed: Boolean
        get() = publicationAvailable && applicability == "reported"
    // Published events take precedence over the live event list when present.
    val planEvents: List<Span> get() = publishedEvents ?: events

    fun totals(rounded: Boolean = true): Totals {
        // When the plan is unusable, the whole day counts as unknown minutes, e.g. 0 on, 0 off,
        // 1440 unknown for a 24-hour day.
        if (!timerAllowed) return Totals(0, 0, Duration.between(start, end).toMinutes())
        var off = 0L; var on = 0L; var unknown = 0L
        parts(rounded).forEach { part ->
            val ms = Duration.between(part.start, part.end).toMillis()
            // Unknown is checked first, so an uncertain part is never counted as off even if it
            // has a kind.
            when { part.unknown -> unknown += ms; part.kind != null -> off += ms; else -> on += ms }
        }
        // Milliseconds are summed before one integer division, so sub-minute parts are not each
        // truncated to zero.
        return Totals(off / 60_000, on / 60_000, unknown / 60_000)
    }

    fun eventAt(now: Instant): Span? {
        if (!timerAllowed) return null
        // Start is inclusive and end exclusive; a null end means the event stays active from its
        // start onward.
        return events.filter { !it.start.isAfter(now) && (it.end?.isAfter(now) ?: true) }
            .maxByOrNull { it.kind.priority }
    }

    // Splits the day at every event and possible-part boundary; each segment takes the
    // highest-priority overlapping kind and is marked unknown where the plan is uncertain.
    fun parts(rounded: Boolean = false): List<Part> {
        // Rounding runs before the filter, so a span shorter than about 15 minutes can collapse to
        // zero length and be dropped; open-ended spans are kept.
        val prepared = planEvents.map { source ->
            if (rounded) source.copy(start = roundHalf(source.start), end = source.end?.let(::roundHalf)) else source
        }.filter { it.end?.isAfter(it.start) ?: true }
        val possibleParts = possible.map { part ->
            if (rounded) part.copy(start = roundHalf(part.start), end = roundHalf(part.end)) else part
        }.filter { it.end.isAfter(it.start) }
        val boundaries = (listOf(start, end) + prepared.flatMap { listOfNotNull(it.start, it.end) })
            .plus(possibleParts.flatMap { listOf(it.start, it.end) })
            .filter { !it.isBefore(start) && !it.isAfter(end) }
            .sorted().distinct()
        if (boundaries.isEmpty()) return emptyList()
        return boundaries.zipWithNext { left, right ->
            val overlapping = prepared.filter { it.overlaps(left, right) }
            val planKind = overlapping.maxByOrNull { it.kind.priority }?.kind
            // A part is unknown when publication is unavailable, when any overlapping span is
            // open-ended, or when no span covers it but a possible part does.
            Part(
                left, right, planKind,
                !publicationAvailable ||
                    overlapping.any { it.end == null } ||
                    (planKind == null && possibleParts.any { it.start.isBefore(right) && it.end.isAfter(left) }),
            )
        }
    }

    fun possibleAt(at: Instant): Boolean = timerAllowed && possible.any { !at.isBefore(it.start) && at.isBefore(it.end) }

    /**
     * Sorted by start, each event beginning at or before the running end pushes that end later,
     * and an open-ended event in the chain gives null. Example: active 10:00–12:00, then
     * 11:30–14:00 and 14:00–15:00, returns 15:00.
     */
    internal fun continuousEnd(active: Span): Instant? {
        var end = active.end ?: return null
        for (event in events.sortedBy { it.start }) {
            val eventEndsBeforeActive = event.end?.let { !it.isAfter(active.start) } ?: false
            if (eventEndsBeforeActive) continue
            if (event.start.isAfter(end)) break
            val eventEnd = event.end ?: return null
            if (eventEnd.isAfter(end)) end = eventEnd
        }
        return end
    }

    /**
     * Only starts strictly after now count; the earliest wins, and ties go to the higher priority.
     */
    fun next(now: Instant): Span? = if (!timerAllowed) null else events.filter { !it.start.isBefore(now) && it.start != now }.minWithOrNull(compareBy<Span> { it.start }.thenByDescending { it.kind.priority })

    fun hours(): List<DisplayHour> {
        val merged = parts(rounded = true)
        val raw = buildList<DisplayHour> {
            var cursor = start
            while (cursor < end) {
                val hourEnd = minOf(cursor.plusSeconds(3600), end)
                val halves = (0..1).map { offset ->
                    val halfStart = cursor.plusSeconds(offset * 1800L)
                    val halfEnd = minOf(halfStart.plusSeconds(1800), hourEnd)
                    val slice = merged.filter { it.start < halfEnd && it.end > halfStart }
                    val kind = slice.mapNotNull { it.kind }.maxByOrNull(Kind::priority)
                    // A half covered by no part is treated as unknown.
                    val unknown = slice.isEmpty() || slice.any { it.unknown }
                    Part(halfStart, halfEnd, kind, unknown)
                }
                add(DisplayHour(cursor, hourEnd, halves))
                cursor = hourEnd
            }
        }
        // Neighbouring hours with the same label are merged into one entry.
        return buildList(raw.size) {
            var index = 0
            while (index < raw.size) {
                val current = raw[index]
                val next = raw.getOrNull(index + 1)
                // Only pairs merge, since index then jumps by two: three equal labels in a row
                // give one merged entry and one single.
                if (next != null && current.label == next.label) {
                    add(current.copy(end = next.end, parts = current.parts + next.parts, repeated = true))
                    index += 2
                } else {
                    add(current)
                    index += 1
                }
            }
        }
    }

    companion object {
        // Rounds to the nearest half hour on absolute epoch boundaries.
        fun roundHalf(at: Instant): Instant {
            val halfHour = 1800L
            // Adding 900 seconds before floor division rounds half up, e.g. 10:14:59 becomes 10:00
            // and 10:15:00 becomes 10:30.
            val epoch = Math.floorDiv(at.epochSecond + halfHour / 2, halfHour) * halfHour
            return Instant.ofEpochSecond(epoch)
        }
    }
}
