/*
 * Turns a snapshot into timed reminders around upcoming outages, or none unless
 * snapshot.isCompleteAndFresh(now) holds and openEmergency(now) is false. Unfinished events are
 * merged into intervals, and each interval yields at most one "before_off" and one "before_on"
 * reminder, set leadMinutes early.
 */
package ua.callatix.widget.core

import java.time.Instant

object ReminderPlan {
    fun create(
        snapshot: Snapshot,
        now: Instant,
        beforeOff: Boolean,
        beforeOn: Boolean,
        leadMinutes: Int = 30,
    ): List<ScheduleReminder> {
        require(leadMinutes in listOf(5, 15, 30, 60))
        if (!snapshot.isCompleteAndFresh(now) || snapshot.openEmergency(now)) return emptyList()
        val merged = snapshot.allEvents()
            .filterNot { it.end != null && it.end <= now }
            .sortedBy(Outage::start)
            .fold(mutableListOf<Pair<Instant, Instant?>>()) { intervals, event ->
            val last = intervals.lastOrNull()
            val lastEnd = last?.second
            // A new interval starts only when the event begins strictly after the last end, so
            // touching events join: 10:00–12:00 and 12:00–14:00 give 10:00–14:00, and an
            // open-ended interval absorbs all later events.
            if (last == null || (lastEnd != null && event.start > lastEnd)) {
                intervals.add(event.start to event.end)
            } else {
                intervals[intervals.lastIndex] = last.first to
                    if (lastEnd == null || event.end == null) {
                        null
                    } else {
                        maxOf(lastEnd, event.end)
                    }
            }
            intervals
        }
        val reminders = mutableListOf<ScheduleReminder>()
        for ((outageStart, outageEnd) in merged) {
            // With 30 minutes, a 14:00 start gives 13:30, dropped if that is not after now or if
            // emergency.uncertain flags the start.
            val offReminder = outageStart.minusSeconds(leadMinutes * 60L).takeIf { beforeOff && it > now }
                ?.takeUnless { snapshot.emergency.uncertain(outageStart, snapshot.plans, now) }
                ?.let { ScheduleReminder("before_off", it, outageStart) }
            // Open-ended intervals get no "before_on" reminder.
            val onReminder = outageEnd?.minusSeconds(leadMinutes * 60L)
                ?.takeIf { beforeOn && it > now }
                ?.takeUnless { snapshot.emergency.uncertain(outageEnd, snapshot.plans, now) }
                ?.let { ScheduleReminder("before_on", it, outageEnd) }
            listOfNotNull(offReminder, onReminder).forEach(reminders::add)
        }
        // Keeps only the 64 earliest.
        return reminders.sortedBy { it.at }.take(64)
    }
}
