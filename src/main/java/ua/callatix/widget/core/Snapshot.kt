package ua.callatix.widget.core

import java.time.Duration
import java.time.Instant
import java.time.LocalDate

data class Snapshot(
    val categories: Map<Category, CategorySnapshot>,
    val failures: Set<Category> = emptySet(),
    val plans: List<PublishedPlan> = emptyList(),
    val feedFailed: Boolean = false,
    val conflictDates: Set<LocalDate> = emptySet(),
    val effectiveEvents: List<Outage>? = null,
    val emergency: EmergencyPolicy = EmergencyPolicy(),
    val registryQueue: String? = null, val queueProvenance: String? = null
) {
    fun isCompleteAndFresh(now: Instant): Boolean {
        if (feedFailed || conflictDates.isNotEmpty() || emergency.uncertain(now, plans)) return false
        // Without plans, a resolvable queue, no failures and every category fresh are all
        // required.
        if (plans.isEmpty()) return queueLabel() != null && failures.isEmpty() && Category.entries.all { c -> categories[c]?.isFresh(now) == true }
        // With plans present, every non-schedule category must be fresh, the schedule must be
        // fresh or fully covered by fresh plans, and every plan from today on must be fresh and certain.
        val nonSchedule = Category.entries.filter { it != Category.SCHEDULE }.all { c -> c !in failures && categories[c]?.isFresh(now) == true }
        val today = now.atZone(KYIV_ZONE).toLocalDate()
        val planDates = plans.filter { !it.cancelled && !it.uncertain && it.checkedAt.freshTimestamp(now, Duration.ofHours(2)) }.map { it.date }.toSet()
        val scheduleOutages = allEvents().filter { it.category == Category.SCHEDULE && (it.end == null || it.end > now) }
        // Every remaining day of each open schedule outage must have a fresh plan.
        val futureDatesWithPlan = planDates.any { !it.isBefore(today) } && scheduleOutages.all {
            // An open schedule outage with no end cannot be covered by plans, so it fails the
            // check.
            val endExclusive = it.end ?: return@all false
            // End is exclusive, so one nanosecond is taken off first; an outage ending exactly at
            // midnight does not claim the following day.
            val endDate = endExclusive.minusNanos(1).atZone(KYIV_ZONE).toLocalDate()
            // Days are counted from now, not from the start, so days already past need no plan.
            // For example, an outage from 22:00 today to 03:00 tomorrow needs plans for today and
            // tomorrow.
            generateSequence(maxOf(it.start, now).atZone(KYIV_ZONE).toLocalDate()) { d -> d.plusDays(1) }
                .takeWhile { d -> d <= endDate }
                .all { d -> d in planDates }
        }
        val scheduleNotProtected = failures.contains(Category.SCHEDULE) || categories[Category.SCHEDULE]?.isFresh(now) != true
        // A fresh, non-failed schedule is enough on its own; otherwise fresh plans must cover
        // every remaining outage day.
        val effectiveScheduleFresh = scheduleNotProtected.not() || futureDatesWithPlan
        // Plans dated before today are ignored, so stale past plans do not block freshness.
        val plansOk = plans.filter { it.date >= today }.all { !it.uncertain && it.checkedAt.freshTimestamp(now, Duration.ofHours(2)) }
        return nonSchedule && effectiveScheduleFresh && plansOk
    }
    fun plan(date: LocalDate) = plans.firstOrNull { it.date == date }
    /** True when [date] is today, has no published plan, all data is complete and fresh,
     *  and no known event overlaps the day. */
    fun checkedEmptyToday(date: LocalDate, now: Instant): Boolean {
        // Only today qualifies, and a published plan for the date takes precedence over the empty
        // check.
        if (date != now.atZone(KYIV_ZONE).toLocalDate() || plan(date) != null || !isCompleteAndFresh(now)) return false
        return allEvents().none { it.overlaps(date.atStartOfDay(KYIV_ZONE).toInstant(), date.plusDays(1).atStartOfDay(KYIV_ZONE).toInstant()) }
    }

    /** True for a day without a published plan whose address schedule has events on that day,
     *  all with a known end that is not a planned one, while the queue is known and all data is
     *  complete and fresh. */
    fun addressScheduleDay(date: LocalDate, now: Instant): Boolean {
        if (queueLabel() == null || plan(date) != null || !isCompleteAndFresh(now)) return false
        val dayStart = date.atStartOfDay(KYIV_ZONE).toInstant()
        val dayEnd = date.plusDays(1).atStartOfDay(KYIV_ZONE).toInstant()
        val overlaps = categories[Category.SCHEDULE]?.events.orEmpty().filter { it.overlaps(dayStart, dayEnd) }
        // Every overlapping event must have a known, non-planned end; a single open or planned end
        // disqualifies the day.
        return overlaps.isNotEmpty() && overlaps.all { it.end != null && !it.plannedEnd }
    }

    /** Whether the outages of [date] are known: the day is not affected by an emergency and is
     *  either checked empty, covered by the address schedule, or backed by a fresh, certain,
     *  non-cancelled and non-conflicting plan. */
    fun knownDay(date: LocalDate, now: Instant = Instant.now()): Boolean {
        // An emergency overrides any plan or schedule evidence for the day.
        if (emergency.affects(date, plans, now)) return false
        if (checkedEmptyToday(date, now) || addressScheduleDay(date, now)) return true
        val plan = plan(date)
        return plan != null && !plan.cancelled && !plan.uncertain && plan.checkedAt.freshTimestamp(now, Duration.ofHours(2)) && date !in conflictDates
    }
    fun isDayFresh(date: LocalDate, now: Instant): Boolean {
        if (!isCompleteAndFresh(now)) return false
        // A day without a plan counts as fresh when the whole snapshot is.
        val plan = plan(date) ?: return true
        return !plan.uncertain && plan.checkedAt.freshTimestamp(now, Duration.ofHours(2))
    }
    fun openEmergency(now: Instant): Boolean = allEvents().any { it.category == Category.EMERGENCY && it.end == null && it.start <= now }
    /**
     * Explicit effective events replace the category events entirely; duplicates across categories
     * are removed.
     */
    fun allEvents() = (effectiveEvents ?: categories.values.flatMap { it.events }).distinct().sortedBy { it.start }
    fun queueLabel(): String? {
        val info = categories[Category.SCHEDULE]?.queueInfo.orEmpty()
        val normalized = info.filter { it.contains("погодин", true) }.flatMap { Regex("""(\d+)\s*черга\s*(\d+)\s*підчерга""", RegexOption.IGNORE_CASE).findAll(it).toList() }
            .map { "${it.groupValues[1]}.${it.groupValues[2]}" }.distinct()
        // The registry queue is used only when the schedule has no queue info at all.
        if (normalized.isEmpty() && info.isEmpty()) return registryQueue
        // Several distinct queues give null, as does queue info without a parsable hourly queue.
        return normalized.singleOrNull()
    }
}
