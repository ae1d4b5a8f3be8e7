/*
 * Works out the emergency state of one queue from outage notices and published day plans. status
 * replays the notices in effective order, so later notices override earlier ones: the latest one
 * carrying an active flag sets the emergency fields, and hourly settings apply only while they are
 * unexpired. A certain plan published later for the same day then restores hourly schedules.
 * boundaries lists the instants where that result can change. filterHourly and affects evaluate
 * status at those instants.
 */
package ua.callatix.widget.core

import java.time.Instant
import java.time.LocalDate

data class EmergencyPolicy(
    val notices: List<EmergencyNotice> = emptyList(),
    val queue: String? = null,
    val checkedAt: Instant? = null,
    val failed: Boolean = false,
) {
    /**
     * An empty queues list means the notice applies to every queue. Ties on effectiveAt are broken
     * by publishedAt and then id, so the override order is deterministic.
     */
    private fun applicable(): List<EmergencyNotice> = notices
        .filter { it.queues.isEmpty() || queue in it.queues }
        .sortedWith(
            compareBy<EmergencyNotice>({ it.effectiveAt })
                .thenBy { it.publishedAt }
                .thenBy { it.id },
        )

    fun status(at: Instant, plans: List<PublishedPlan> = emptyList(), now: Instant = at): EmergencyStatus {
        var active = false
        var hourly = HourlyValidity.ACTIVE
        var hourlySince: Instant? = null
        var activeNotice: EmergencyNotice? = null
        var genericSince: Instant? = null
        var genericSource = ""
        applicable()
            .filter { it.effectiveAt <= at }
            .forEach { notice ->
                notice.active?.let {
                    genericSource = notice.sourceUrl
                    // A notice with active = false clears the earlier active notice, so it also
                    // clears confirmation.
                    activeNotice = if (it) notice else null
                    // until is exclusive, so the notice stops counting as active at exactly until.
                    active = it && (notice.until == null || at < notice.until)
                    genericSince = notice.effectiveAt
                    // While an emergency is active and hourly is not already SUSPENDED, hourly
                    // schedules become UNKNOWN.
                    if (it && hourly != HourlyValidity.SUSPENDED) {
                        hourly = HourlyValidity.UNKNOWN
                        hourlySince = notice.effectiveAt
                    }
                }
                // An expired hourly setting is skipped and leaves the previous value in place.
                if (notice.hourly != null && (notice.until == null || at < notice.until)) {
                    hourly = notice.hourly
                    hourlySince = notice.effectiveAt
                    genericSource = notice.sourceUrl
                }
            }
        val date = at.atZone(KYIV_ZONE).toLocalDate()
        val since = hourlySince
        // Any published, certain plan for the day, issued after the last hourly change and not
        // after `at`, restores hourly schedules to ACTIVE.
        val published = plans.firstOrNull { it.date == date && (queue == null || it.queue == queue) && !it.cancelled && !it.uncertain && since != null && it.publishedAt > since && it.publishedAt <= at }
        if (published != null) {
            hourly = HourlyValidity.ACTIVE
        }
        // The status is stale if the check failed or never ran. It is also stale if the check is
        // over two hours older than now or more than five minutes ahead of it.
        val stale = failed || checkedAt == null ||
            checkedAt < now.minusSeconds(2 * 60 * 60) ||
            checkedAt > now.plusSeconds(5 * 60)
        // Without until, an active notice lasts two hours past the later of publishedAt and
        // effectiveAt. For example, effective 09:00 and published 10:00 gives 12:00.
        val activeUntil = activeNotice?.let { it.until ?: maxOf(it.publishedAt, it.effectiveAt).plusSeconds(2 * 60 * 60) }
        val confirmed = active && !stale && activeNotice?.let { notice ->
            notice.publishedAt <= now.plusSeconds(5 * 60) &&
                checkedAt != null && checkedAt >= notice.publishedAt &&
                activeUntil != null && at < activeUntil
        } ?: false
        return EmergencyStatus(
            active = active,
            hourly = hourly,
            since = genericSince,
            sourceUrl = genericSource,
            stale = stale,
            confirmedActive = confirmed,
        )
    }

    /**
     * The schedule is uncertain when hourly is SUSPENDED, or when an emergency is active with
     * hourly UNKNOWN.
     */
    fun uncertain(at: Instant, plans: List<PublishedPlan>, now: Instant = at): Boolean =
        status(at, plans, now).let { it.hourly == HourlyValidity.SUSPENDED || (it.active && it.hourly == HourlyValidity.UNKNOWN) }

    /**
     * The result can hold duplicates and is unsorted. Both ends are excluded, and it includes each
     * Kyiv midnight inside the range.
     */
    fun boundaries(from: Instant, to: Instant, plans: List<PublishedPlan>): List<Instant> {
        val dailyEdges = generateSequence(from.atZone(KYIV_ZONE).toLocalDate().plusDays(1)) { it.plusDays(1) }
            .map { it.atStartOfDay(KYIV_ZONE).toInstant() }
            .takeWhile { it < to }
            .toList()
        return (applicable().flatMap { listOfNotNull(it.effectiveAt, it.until) } + plans.map { it.publishedAt } + dailyEdges)
            .filter { it > from && it < to }
    }

    /**
     * Non-schedule events pass through unchanged. An open-ended schedule is cut at the next Kyiv
     * midnight and split at every boundary, and any piece whose start is SUSPENDED is dropped.
     */
    fun filterHourly(events: List<Outage>, plans: List<PublishedPlan>): List<Outage> = events.flatMap { event ->
        if (event.category != Category.SCHEDULE) return@flatMap listOf(event)
        val end = event.end ?: event.start.atZone(KYIV_ZONE).toLocalDate().plusDays(1).atStartOfDay(KYIV_ZONE).toInstant()
        listOf(event.start, end).plus(boundaries(event.start, end, plans))
            .distinct().sorted().zipWithNext()
            .filter { (segmentStart, _) -> status(segmentStart, plans).hourly != HourlyValidity.SUSPENDED }
            .map { (segmentStart, until) ->
                event.copy(start = segmentStart, end = until.takeIf { event.end != null || it != end })
            }
    }

    fun affects(date: LocalDate, plans: List<PublishedPlan>, now: Instant = Instant.now()): Boolean {
        val start = date.atStartOfDay(KYIV_ZONE).toInstant()
        val end = date.plusDays(1).atStartOfDay(KYIV_ZONE).toInstant()
        // The day's start is checked too, because boundaries excludes from.
        return (listOf(start) + boundaries(start, end, plans)).any { uncertain(it, plans, now) }
    }
}
