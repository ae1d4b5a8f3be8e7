/*
 * Holds one reminder: its kind, fire time and the transition it announces.
 */
package ua.callatix.widget.core

import java.time.Instant

data class ScheduleReminder(val kind: String, val at: Instant, val transition: Instant)
