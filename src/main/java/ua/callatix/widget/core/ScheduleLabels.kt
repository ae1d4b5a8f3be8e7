/*
 * Builds the Ukrainian labels and share text for the outage widget, and chooses which outage a
 * label should describe. confirmedEvents filters a Snapshot's events, and currentOrNextKind and
 * contextKind pick one of the remaining events. shareIntervals clips every event to a single Kyiv
 * calendar day and merges the pieces; canShare and shareText both build on it. shareText adds
 * HourlySchedule.summary totals, which are shown only when the data is exact. All day boundaries
 * and clock values use KYIV_ZONE.
 */
package ua.callatix.widget.core

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

object ScheduleLabels {
    const val INSTALL_URL = "https://www.outage-widget.example"
    const val NO_OUTAGES = "У вас відключень поки немає"

    fun day(date: LocalDate, capital: Boolean = false): String {
        // monthValue runs from 1 to 12, so it is shifted to a zero-based index; day 5 of month 3
        // gives "5 березня", or "5 Березня" with capital.
        val month = months[date.monthValue - 1]
        return "${date.dayOfMonth} ${if (capital) month.replaceFirstChar { it.uppercaseChar() } else month}"
    }

    /**
     * For any other kind, the ISO form of the change date inside the title is replaced by the day
     * label.
     */
    fun messageTitle(change: OfficialChange): String = when (change.kind) {
        "published" -> "Графік на ${day(change.date)}"
        "updated" -> "Оновлено графік на ${day(change.date)}"
        else -> change.title.replace(change.date.toString(), day(change.date))
    }

    fun messageMeta(change: OfficialChange): String =
        "Оновлено · " + change.at.atZone(KYIV_ZONE).format(
            DateTimeFormatter.ofPattern("dd.MM, HH:mm", Locale.ROOT)
        )

    fun queueLine(queue: String): String = when {
        // "*" stands for the whole region rather than a sub-queue.
        queue == "*" -> "Для Черкаської області"
        queue.isBlank() -> ""
        else -> "Підчерга $queue"
    }

    fun confirmedEvents(snapshot: Snapshot, now: Instant): List<Outage> =
        snapshot.allEvents().filter { event ->
            val localDate = event.start.atZone(KYIV_ZONE).toLocalDate()
            // Events of zero or negative length are dropped, as are events whose Kyiv start date
            // is listed as conflicting.
            if ((event.end != null && event.end <= event.start) || localDate in snapshot.conflictDates) return@filter false
            val category = snapshot.categories[event.sourceCategory]
            // Fallback applies when the category's fetch failed, the category is missing, or its
            // data is stale.
            val exactFallback = event.sourceCategory in snapshot.failures || category == null || !category.isFresh(now)
            // Without fresh category data, a scheduled outage counts only if a recently checked, certain plan lists it
            if (exactFallback) {
                // A plan qualifies only if it is neither cancelled nor uncertain and was checked
                // between two hours before now and five minutes after now; a failed feed rejects
                // the event outright.
                if (event.category != Category.SCHEDULE || snapshot.feedFailed || snapshot.plans.none { plan ->
                    !plan.cancelled && !plan.uncertain && Duration.between(plan.checkedAt, now) in Duration.ofSeconds(-300)..Duration.ofHours(2) && event in plan.events
                }) return@filter false
            }
            true
        }

    /**
     * An ongoing outage (no end counts as ongoing) wins, chosen by highest priority and then
     * latest start. Otherwise the earliest upcoming outage is chosen, with priority breaking ties.
     * Returns null when there are neither.
     */
    private fun currentOrNext(events: List<Outage>, now: Instant): Outage? =
        events.filter { it.start <= now && (it.end == null || it.end > now) }
            .maxWithOrNull(compareBy<Outage> { it.category.priority }.thenByDescending { it.start })
            ?: events.filter { it.start > now }.minWithOrNull(compareBy<Outage> { it.start }.thenByDescending { it.category.priority })

    fun currentOrNextKind(snapshots: List<Snapshot>, now: Instant): OutageKind? {
        val events = snapshots.flatMap { confirmedEvents(it, now) }
        return currentOrNext(events, now)?.let(OutageKind::of)
    }

    fun contextKind(date: LocalDate, snapshot: Snapshot, now: Instant): OutageKind? {
        val events = confirmedEvents(snapshot, now)
        // For today the choice follows the current time; for other days it is the overlapping
        // outage whose start, clipped to the day, comes first.
        val event = if (date == now.atZone(KYIV_ZONE).toLocalDate()) currentOrNext(events, now) else {
            val dayStart = date.atStartOfDay(KYIV_ZONE).toInstant()
            val dayEnd = date.plusDays(1).atStartOfDay(KYIV_ZONE).toInstant()
            events.filter { it.overlaps(dayStart, dayEnd) }
                .minWithOrNull(compareBy<Outage> { maxOf(it.start, dayStart) }.thenByDescending { it.category.priority })
        }
        return event?.let(OutageKind::of)
    }

    /**
     * open marks an interval taken from an event with no known end.
     */
    data class ShareInterval(val start: Instant, val end: Instant, val open: Boolean)

    fun shareIntervals(date: LocalDate, snapshot: Snapshot, now: Instant): List<ShareInterval> {
        val dayStart = date.atStartOfDay(KYIV_ZONE).toInstant()
        val dayEnd = date.plusDays(1).atStartOfDay(KYIV_ZONE).toInstant()
        return snapshot.allEvents().mapNotNull { event ->
            val start = maxOf(event.start, dayStart)
            // Open-ended events are cut at now, so one starting after now drops out; an event from
            // 22:00 to 02:00 next day yields 22:00–24:00 for its first day.
            val end = minOf(event.end ?: now, dayEnd)
            if (start < end) ShareInterval(start, end, event.end == null) else null
        }.sortedBy { it.start }.fold(mutableListOf<ShareInterval>()) { merged, next ->
            val last = merged.lastOrNull()
            // Intervals are sorted by start, so touching or overlapping ones merge: 10:00–12:00
            // and 12:00–14:00 become 10:00–14:00, and the result is open if either was.
            if (last != null && next.start <= last.end) {
                merged[merged.lastIndex] = ShareInterval(last.start, maxOf(last.end, next.end), last.open || next.open)
            } else {
                merged += next
            }
            merged
        }
    }

    fun canShare(date: LocalDate, snapshot: Snapshot, now: Instant): Boolean =
        shareIntervals(date, snapshot, now).isNotEmpty()

    /**
     * 90 gives "1 год 30 хв", 45 gives "45 хв", 120 gives "2 год" and 0 gives "0 год".
     */
    fun duration(minutes: Long): String = listOfNotNull(
        if (minutes >= 60 || minutes == 0L) "${minutes / 60} год" else null,
        if (minutes % 60 != 0L) "${minutes % 60} хв" else null
    ).joinToString(" ")

    fun shareText(date: LocalDate, snapshot: Snapshot, now: Instant): String? {
        val intervals = shareIntervals(date, snapshot, now)
        if (intervals.isEmpty()) return null
        val summary = HourlySchedule.summary(date, snapshot, now)
        // Totals are printed only with no unknown minutes, no unverified outages and no open
        // interval; otherwise both lines use the fallback text.
        val exact = summary.unknownMinutes == 0L && !summary.unverifiedOutages && intervals.none { it.open }
        val dayEnd = date.plusDays(1).atStartOfDay(KYIV_ZONE).toInstant()
        return buildString {
            append("Графік · ").append(day(date, capital = true))
                .append(snapshot.queueLabel()?.let { " · Черга $it" }.orEmpty()).append('\n')
            append("Зі світлом: ").append(if (exact) duration(summary.clearMinutes) else "Немає точних даних").append('\n')
            append("Без світла: ").append(if (exact) duration(summary.outageMinutes) else "Немає точних даних").append('\n')
            // An interval clipped at midnight is printed as 24:00, so the day's end is not shown
            // as 00:00.
            append(intervals.joinToString(", ") { interval ->
                "${DisplaySchedule.clock(interval.start)}–${when {
                    interval.open -> "час відновлення уточнюється"
                    interval.end == dayEnd -> "24:00"
                    else -> DisplaySchedule.clock(interval.end)
                }}"
            })
            append("\n-----------------\nВстановити собі\n").append(INSTALL_URL)
        }
    }

    /**
     * Ordered January to December to match the index used in day().
     */
    private val months = listOf(
        "січня", "лютого", "березня", "квітня", "травня", "червня",
        "липня", "серпня", "вересня", "жовтня", "листопада", "грудня"
    )
}
