/*
 * Combines an address snapshot with published day plans, keeping the latest publication per date.
 * A plan whose remaining day disagrees with the observed address schedule is blocked and its date
 * goes into scheduleDates. Other plans cut address schedule events out of their day and supply
 * their own, while other categories pass through into one deduplicated list sorted by start.
 */
package ua.callatix.widget.core

import java.time.Instant

object ScheduleFusion {
    fun merge(
        address: Snapshot,
        plans: List<PublishedPlan>,
        now: Instant,
        feedFailed: Boolean = false,
    ): Snapshot {
        // With no plans, only feedFailed changes.
        if (plans.isEmpty()) return address.copy(feedFailed = feedFailed)
        // On equal publishedAt the plan listed first is kept.
        val latestPlans = plans
            .groupBy { it.date }
            .mapValues { (_, published) -> published.reduce { a, b -> if (a.publishedAt < b.publishedAt) b else a } }
            .values
            .toList()
        var scheduleEvents = address.categories[Category.SCHEDULE]?.events.orEmpty()
        val blockingPlans = latestPlans.filter { plan ->
            if (plan.cancelled || plan.uncertain) {
                return@filter false
            }
            val dayStart = plan.date.atStartOfDay(KYIV_ZONE).toInstant()
            val dayEnd = plan.date.plusDays(1).atStartOfDay(KYIV_ZONE).toInstant()
            // Only the rest of the day counts, so a day already over never blocks.
            val rangeStart = maxOf(dayStart, now)
            if (rangeStart >= dayEnd) {
                return@filter false
            }
            val planRanges = ranges(plan.events, rangeStart, dayEnd)
            val observed = scheduleEvents.filter { it.overlaps(rangeStart, dayEnd) }
            // Blocks on any open-ended observed event, or when some merged observed range is not
            // exactly one of the plan's ranges: plan 10:00–14:00 against observed 10:00–12:00
            // blocks.
            observed.any { it.end == null } ||
                ranges(observed, rangeStart, dayEnd).let { observedRanges -> observedRanges.isNotEmpty() && !observedRanges.all(planRanges::contains) }
        }
        val coveredDates = blockingPlans.map { it.date }.toSet()
        // A blocked plan replaces nothing: the address data for its day stays.
        for (plan in latestPlans.filterNot { it.date in coveredDates }) {
            val dayStart = plan.date.atStartOfDay(KYIV_ZONE).toInstant()
            val dayEnd = plan.date.plusDays(1).atStartOfDay(KYIV_ZONE).toInstant()
            // Each plan trims what the previous one left; cancelled plans trim too.
            scheduleEvents = scheduleEvents.flatMap { event ->
                val observedSchedule = address.categories[Category.SCHEDULE]
                // A finished event with the matching status, ended before publication and now,
                // with the schedule's sourceUpdatedAt and fetchedAt both between its end and now
                // plus 300 seconds, and overlapping no plan event, is kept whole.
                val resolvedAddressEmergency = event.end != null &&
                    event.end <= plan.publishedAt &&
                    event.end <= now &&
                    event.status.equals("Завершено", ignoreCase = true) &&
                    observedSchedule != null &&
                    observedSchedule.sourceUpdatedAt != null &&
                    observedSchedule.sourceUpdatedAt >= event.end &&
                    observedSchedule.sourceUpdatedAt <= now.plusSeconds(300) &&
                    observedSchedule.fetchedAt >= event.end &&
                    observedSchedule.fetchedAt <= now.plusSeconds(300) &&
                    plan.events.none { it.overlaps(event.start, event.end) }
                if (!event.overlaps(dayStart, dayEnd) || resolvedAddressEmergency) return@flatMap listOf(event)
                // Keep only the parts of the event outside the plan's day.
                buildList {
                    // An event from 22:00 the night before into the day keeps 22:00–00:00; one
                    // covering the whole day keeps both outer pieces.
                    if (event.start < dayStart) add(event.copy(end = dayStart))
                    if (event.end == null || event.end > dayEnd) add(event.copy(start = dayEnd))
                }
            }
        }
        val planEvents = latestPlans.flatMap { plan ->
            if (plan.cancelled || plan.date in coveredDates) {
                // Cancelled or blocked plans contribute only events finished before both
                // publication and now.
                plan.events.filter { it.end != null && it.end <= plan.publishedAt && it.end <= now }
            } else {
                plan.events
            }
        }
        val otherEvents = address.categories.filterKeys { it != Category.SCHEDULE }.values.flatMap(CategorySnapshot::events)
        return address.copy(
            plans = latestPlans,
            feedFailed = feedFailed,
            scheduleDates = coveredDates,
            events = (otherEvents + scheduleEvents + planEvents)
                .distinct()
                .sortedBy(Outage::start),
        )
    }

    /**
     * Clips events to the window, drops open-ended ones and joins overlapping or touching ranges:
     * 09:00–11:00 and 11:00–13:00 in window 10:00–24:00 give 10:00–13:00.
     */
    private fun ranges(
        events: List<Outage>,
        from: Instant,
        until: Instant,
    ): List<Pair<Instant, Instant>> = events
        .filter { it.overlaps(from, until) && it.end != null }
        .map { maxOf(it.start, from) to minOf(it.end!!, until) }
        .sortedBy { it.first }
        .fold(mutableListOf<Pair<Instant, Instant>>()) { merged, next ->
            val last = merged.lastOrNull()
            if (last == null || next.first > last.second) merged.add(next)
            else merged[merged.lastIndex] = last.first to maxOf(last.second, next.second)
            merged
        }
}
