/*
 * Turns a Snapshot of outage data into the Ukrainian status texts and the WidgetSignal shown by a
 * widget at a given instant. remainingTime and widgetStatus check cases in the same order: first
 * an open or uncertain emergency, then whether the data is complete and fresh, then an outage in
 * progress (through connectedRestoration), and last the next outage from Timeline.nextOutage.
 * remainingTime falls back to widgetStatus when there is nothing to count down. All calendar-day
 * decisions use KYIV_ZONE, and the only shared state is an HH:mm formatter.
 */
package ua.callatix.widget

import java.time.Duration
import java.time.Instant
import java.time.format.DateTimeFormatter
import ua.callatix.widget.core.Category
import ua.callatix.widget.core.KYIV_ZONE
import ua.callatix.widget.core.Outage
import ua.callatix.widget.core.Snapshot
import ua.callatix.widget.core.Timeline

object Presentation {
    enum class WidgetSignal { POWER, PLANNED, EMERGENCY, UNKNOWN }

    /**
     * Formats instants as hours and minutes in Kyiv time; every clock text built here goes through
     * time(), which uses it.
     */
    private val clock = DateTimeFormatter.ofPattern("HH:mm").withZone(KYIV_ZONE)

    /**
     * Returns a countdown: the time until power returns if an outage is in progress, otherwise the
     * time until the next outage, and widgetStatus's text when neither exists.
     */
    fun remainingTime(snapshot: Snapshot, now: Instant): String {
        if (snapshot.openEmergency(now)) return "Час відновлення уточнюється"
        if (snapshot.emergency.uncertain(now, snapshot.plans)) return "Час відновлення уточнюється"
        // Countdowns are only given from complete, fresh data. This check comes after the
        // emergency checks, so an unclear emergency still takes priority.
        if (!snapshot.isCompleteAndFresh(now)) return "Оновіть графік — залишок часу невідомий"

        connectedRestoration(snapshot.allEvents(), now)?.let { restoration ->
            val end = restoration.end ?: return "Час увімкнення невідомий"
            // The emergency data is checked again at the computed end. Where it is uncertain at
            // that point, no exact countdown is shown.
            if (snapshot.emergency.uncertain(end, snapshot.plans, now)) {
                return "Час відновлення уточнюється"
            }
            val approximate = if (restoration.approximate) "≈ " else ""
            return "До ввімкнення залишилося $approximate${countdown(Duration.between(now, end))}"
        }

        Timeline.nextOutage(snapshot, now)?.let { outage ->
            return "До відключення залишилося ${countdown(Duration.between(now, outage.start))}"
        }
        return widgetStatus(snapshot, now)
    }

    /**
     * Rounds up to whole minutes, so a countdown never reads zero while time remains. For example,
     * 90 min 20 s becomes 91 and reads "1 год 31 хв", and exactly 120 min reads "2 год".
     */
    private fun countdown(delay: Duration): String {
        val minutes = delay.toMinutes() + if (delay != Duration.ofMinutes(delay.toMinutes())) 1 else 0
        return when {
            minutes < 60 -> "$minutes хв"
            minutes % 60L == 0L -> "${minutes / 60} год"
            else -> "${minutes / 60} год ${minutes % 60} хв"
        }
    }

    /**
     * Gives the short status line for the widget. Unlike remainingTime, it names clock times
     * rather than countdowns, and it also reports an empty schedule and a day with published
     * events but no pending outage.
     */
    fun widgetStatus(snapshot: Snapshot, now: Instant): String {
        if (snapshot.openEmergency(now)) return "Час відновлення уточнюється"
        if (snapshot.emergency.uncertain(now, snapshot.plans)) return "Немає точних даних"
        if (snapshot.categories.isEmpty()) return "Графік недоступний"
        if (!snapshot.isCompleteAndFresh(now)) return "Оновіть графік"

        connectedRestoration(snapshot.allEvents(), now)?.let { restoration ->
            val end = restoration.end ?: return "Час увімкнення невідомий"
            if (snapshot.emergency.uncertain(end, snapshot.plans, now)) {
                return "Час відновлення уточнюється"
            }
            val approximate = if (restoration.approximate) "≈ " else ""
            return approximate + "Світло ${dayAndTime(end, now)}"
        }

        Timeline.nextOutage(snapshot, now)?.let { outage ->
            val untilStart = Duration.between(now, outage.start)
            val startDay = outage.start.atZone(KYIV_ZONE).toLocalDate()
            val nowDay = now.atZone(KYIV_ZONE).toLocalDate()
            // Only an outage later on the same Kyiv day and at most two hours away gets a
            // countdown. For example, at 22:30 an outage at 00:15 falls on the next day and reads
            // "завтра о 00:15".
            return if (startDay == nowDay && untilStart <= Duration.ofHours(2)) {
                "Відключення через ${countdown(untilStart)}"
            } else {
                "Відключення ${dayAndTime(outage.start, now)}"
            }
        }
        if (snapshot.hasPublishedEventToday(now)) return "Є світло за графіком"
        return "Стан світла невідомий"
    }

    /**
     * EMERGENCY is signalled early only when the emergency category itself loaded without failure
     * and is fresh. Otherwise the signal follows the whole snapshot's freshness and the category
     * of the next outage.
     */
    fun widgetSignal(snapshot: Snapshot, now: Instant): WidgetSignal {
        if (
            snapshot.openEmergency(now) &&
            Category.EMERGENCY !in snapshot.failures &&
            snapshot.categories[Category.EMERGENCY]?.isFresh(now) == true
        ) {
            return WidgetSignal.EMERGENCY
        }
        if (!snapshot.isCompleteAndFresh(now)) return WidgetSignal.UNKNOWN
        return Timeline.nextOutage(snapshot, now)?.let {
            if (it.category == Category.EMERGENCY) WidgetSignal.EMERGENCY else WidgetSignal.PLANNED
        } ?: if (snapshot.hasPublishedEventToday(now)) WidgetSignal.POWER else WidgetSignal.UNKNOWN
    }

    /**
     * end is null when the restoration time cannot be known. approximate is set when any outage in
     * the chain has only a planned end.
     */
    private data class Restoration(val end: Instant?, val approximate: Boolean)

    private fun connectedRestoration(events: List<Outage>, now: Instant): Restoration? {
        /**
         * These are the outages in progress at now: started at or before now, and ending after it
         * or open-ended.
         */
        val outaged = events.filter { it.start <= now && (it.end == null || it.end > now) }
        if (outaged.isEmpty()) return null
        /**
         * A single open-ended outage in progress makes the restoration time unknown.
         */
        if (outaged.any { it.end == null }) return Restoration(null, false)

        var restoration = outaged.mapNotNull { it.end }.maxOrNull() ?: return Restoration(null, false)
        var approximate = outaged.any { it.plannedEnd }
        // Later outages that begin before power returns push the restoration time further out.
        for (outage in events) {
            // Outages that have already begun are covered by outaged above. The early break below
            // assumes events are ordered by start.
            if (outage.start <= now) continue
            if (outage.start > restoration) break
            // For example, with now at 10:00, an outage from 09:00 to 12:00 and a following one
            // from 12:00 to 14:00, the second starts no later than 12:00, so restoration becomes
            // 14:00. An open-ended follower makes the time unknown.
            restoration = maxOf(restoration, outage.end ?: return Restoration(null, false))
            approximate = approximate || outage.plannedEnd
        }
        return Restoration(restoration, approximate)
    }

    /**
     * Tests whether any event overlaps the current Kyiv calendar day. The bounds come from
     * atStartOfDay, so a day made shorter or longer by a clock change is still covered exactly.
     */
    private fun Snapshot.hasPublishedEventToday(now: Instant): Boolean {
        val today = now.atZone(KYIV_ZONE).toLocalDate()
        val from = today.atStartOfDay(KYIV_ZONE).toInstant()
        val to = today.plusDays(1).atStartOfDay(KYIV_ZONE).toInstant()
        return allEvents().any { it.overlaps(from, to) }
    }

    private fun dayAndTime(at: Instant, now: Instant): String {
        val day = at.atZone(KYIV_ZONE).toLocalDate()
        val today = now.atZone(KYIV_ZONE).toLocalDate()
        // Dates other than today and tomorrow, including past ones, are shown as day and month.
        return when (day) {
            today -> "о ${time(at)}"
            today.plusDays(1) -> "завтра о ${time(at)}"
            else -> "${day.format(DateTimeFormatter.ofPattern("dd.MM"))} о ${time(at)}"
        }
    }

    /**
     * A missing instant is shown as a dash.
     */
    fun time(at: Instant?): String = at?.let(clock::format) ?: "—"

    /**
     * Describes the next outage from Timeline.nextOutage, and an outage already under way is
     * described by its end. Stale or incomplete data adds a warning prefix but the status is still
     * shown.
     */
    fun headline(snapshot: Snapshot, now: Instant): String {
        val prefix = if (snapshot.isCompleteAndFresh(now)) "" else "Дані неповні або застарілі · "
        val next = Timeline.nextOutage(snapshot, now)
        val status = when {
            next == null -> "Відключень у відповіді немає"
            next.start > now -> "Наступне відключення за даними оператора"
            next.end == null -> "Відключення: час завершення невідомий"
            next.plannedEnd -> "Відключення до ${time(next.end)} орієнтовно"
            else -> "Відключення до ${time(next.end)} за даними оператора"
        }
        return prefix + status
    }

    /**
     * Formats an outage as start — end, adding the start date when it is not today and the end
     * date when the outage ends on another day. For example, 23:00 to 01:00 the next day gives
     * "23:00 — 01:00 dd.MM".
     */
    fun range(event: Outage?, now: Instant): String {
        if (event == null) return "Немає опублікованого інтервалу"
        val startDate = event.start.atZone(KYIV_ZONE).toLocalDate()
        val today = now.atZone(KYIV_ZONE).toLocalDate()
        val prefix = if (startDate != today) "${startDate.format(DateTimeFormatter.ofPattern("dd.MM"))} · " else ""
        val endDate = event.end?.atZone(KYIV_ZONE)?.toLocalDate()
        val end = if (endDate != null && endDate != startDate) {
            "${time(event.end)} ${endDate.format(DateTimeFormatter.ofPattern("dd.MM"))}"
        } else {
            time(event.end)
        }
        return prefix + time(event.start) + " — " + end
    }

    /**
     * Builds one entry per Category in enum order, each with its source update time and " !" if
     * that category failed to load. Every category other than PLANNED and EMERGENCY is labelled
     * ГПВ.
     */
    fun sourceTimes(snapshot: Snapshot): String = Category.entries.joinToString(" · ") { category ->
        val label = when (category) {
            Category.PLANNED -> "Пл"
            Category.EMERGENCY -> "Ав"
            else -> "ГПВ"
        }
        val failed = if (category in snapshot.failures) " !" else ""
        "$label ${time(snapshot.categories[category]?.sourceUpdatedAt)}$failed"
    }
}
