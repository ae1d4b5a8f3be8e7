/*
 * Finds when the current outage began and when power should return, so a compact widget can show
 * timers across midnight. PLANNED events are dropped first, so only actual outages count. Both
 * searches follow the outage day by day through Universal.day for the same line and check time.
 * They give up with null as soon as a neighbouring day is not fresh or disallows timers.
 */
package ua.callatix.pwa.parity

import java.time.Instant
import ua.callatix.widget.next.DayPlan
import ua.callatix.widget.next.Kind
import ua.callatix.widget.next.Span
import ua.callatix.widget.next.Universal

internal object CompactWidgetSchedule {
    fun outages(day: DayPlan): DayPlan =
        day.copy(events = day.events.filterNot { it.kind == Kind.PLANNED })

    // Walks back over previous days while the outage continues from the day before.
    fun start(
        snapshot: Universal,
        lineId: String?,
        day: DayPlan,
        span: Span,
        checkedAt: Instant,
    ): Instant? {
        // If the span begins after the day's own start, that is the answer. Otherwise the outage
        // may have begun on an earlier day.
        var result = span.start
        var current = outages(day)
        // The search is bounded. Running out of days gives null rather than a guess.
        repeat(14) {
            if (result != current.start) return result
            val previousDate = current.date.minusDays(1)
            val previous = outages(snapshot.day(previousDate, lineId, checkedAt))
            // A stale or timer-blocked day makes the start unknowable, so null is returned instead
            // of today's midnight.
            if (!previous.fresh || !previous.timerAllowed) return null

            val anchor = current.start
            // Picks the earliest outage on the previous day that is still running at that day's
            // boundary. For example, yesterday's 21:00 event with an open end turns the result
            // into 21:00. If no such event exists, the outage began exactly at today's start.
            val ending =
                previous.events
                    .filter { outage ->
                        outage.start < anchor && (outage.end == null || outage.end >= anchor)
                    }.minByOrNull { it.start } ?: return result
            result = ending.start
            current = previous
        }
        return null
    }

    // Walks forward over following days while the outage continues into the next day.
    fun restoration(
        snapshot: Universal,
        lineId: String?,
        day: DayPlan,
        span: Span,
        checkedAt: Instant,
    ): Instant? {
        var current = outages(day)
        // Null here means the span has no continuous end to count down to.
        var end = current.continuousEnd(span) ?: return null
        repeat(15) {
            // An end inside the day is final, unless a possible outage is still marked at that
            // moment, which suppresses the timer.
            if (end < current.end) return if (current.possibleAt(end)) null else end

            val nextDate = current.date.plusDays(1)
            val next = outages(snapshot.day(nextDate, lineId, checkedAt))
            if (!next.fresh || !next.timerAllowed) return null

            // Only an event active at the very start of the next day continues the outage.
            // Otherwise power returns at the end of the current day.
            val active = next.eventAt(next.start)
            if (active == null) {
                val tailEnd = current.end
                return if (next.possibleAt(tailEnd)) null else tailEnd
            }
            end = next.continuousEnd(active) ?: return null
            current = next
        }
        return null
    }
}
