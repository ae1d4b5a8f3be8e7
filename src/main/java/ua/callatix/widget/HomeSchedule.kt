/*
 * Week-based navigation rules for a day view in the Kyiv time zone. Weeks run Monday to Sunday. A
 * day is available when it is today or published, meaning the snapshot has a plan for it or a
 * schedule event covering it. swipe and canMoveDay allow free movement inside the current week,
 * but only reach next week once it is published, and past weeks only with explicit history.
 */
package ua.callatix.widget

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.abs
import ua.callatix.widget.core.Category
import ua.callatix.widget.core.KYIV_ZONE
import ua.callatix.widget.core.Snapshot

internal object HomeSchedule {

    fun week(date: LocalDate): List<LocalDate> {
        // dayOfWeek.value is 1 for Monday, so a Wednesday steps back two days.
        val monday = date.minusDays((date.dayOfWeek.value - 1).toLong())
        return (0L..6L).map { monday.plusDays(it) }
    }

    fun normalize(date: LocalDate, today: LocalDate, explicitDate: Boolean): LocalDate =
        if (explicitDate || week(date).first() >= week(today).first()) date else today

    fun selectable(
        date: LocalDate,
        snapshot: Snapshot,
        today: LocalDate = LocalDate.now(KYIV_ZONE),
    ): Boolean = date == today || published(date, snapshot)

    fun swipe(date: LocalDate, forward: Boolean, snapshot: Snapshot, today: LocalDate): LocalDate? {
        val currentWeek = week(today).first()
        val displayedWeek = week(date).first()
        // Forward goes to next week's Monday only when that day is published, backward from next
        // week lands on today rather than a Monday, and any other week gives null.
        return when {
            forward && displayedWeek == currentWeek -> {
                val next = currentWeek.plusWeeks(1)
                next.takeIf { published(it, snapshot) }
            }
            !forward && displayedWeek == currentWeek.plusWeeks(1) -> today
            else -> null
        }
    }

    fun canMoveDay(
        from: LocalDate,
        to: LocalDate,
        snapshot: Snapshot,
        today: LocalDate,
        explicitHistory: Boolean = false,
    ): Boolean {
        // Only adjacent days qualify, and the target must be today or published.
        if (abs(ChronoUnit.DAYS.between(from, to)) != 1L || !selectable(to, snapshot, today)) return false
        val currentWeek = week(today).first()
        val targetWeek = week(to).first()
        return when {
            targetWeek < currentWeek -> explicitHistory
            targetWeek > currentWeek ->
                targetWeek == currentWeek.plusWeeks(1) && published(currentWeek.plusWeeks(1), snapshot)
            else -> true
        }
    }

    fun published(date: LocalDate, snapshot: Snapshot): Boolean {
        if (snapshot.plan(date) != null) return true
        // Every matching event must overlap the Kyiv-zone day, and an event without an end also
        // needs its start on this date.
        return snapshot.allEvents().any { event ->
            event.category == Category.SCHEDULE &&
                (event.end != null || event.start.atZone(KYIV_ZONE).toLocalDate() == date) &&
                event.overlaps(
                    date.atStartOfDay(KYIV_ZONE).toInstant(),
                    date.plusDays(1).atStartOfDay(KYIV_ZONE).toInstant(),
                )
        }
    }
}
