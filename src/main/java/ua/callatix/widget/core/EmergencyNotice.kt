/*
 * Holds one emergency notice with its times, optional active flag, hourly validity, queues and
 * end.
 */
package ua.callatix.widget.core

import java.time.Instant

data class EmergencyNotice(
    val id: String,
    val publishedAt: Instant,
    val effectiveAt: Instant,
    val active: Boolean?,
    val hourly: HourlyValidity?,
    val queues: Set<String> = emptySet(),
    val until: Instant? = null,
    val sourceUrl: String = "",
)
