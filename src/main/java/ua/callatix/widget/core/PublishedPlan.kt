/*
 * Immutable record of one day's published plan for a queue, with its events, timestamps, source,
 * revision and optional flags.
 */
package ua.callatix.widget.core

import java.time.Instant
import java.time.LocalDate

data class PublishedPlan(
    val date: LocalDate,
    val queue: String,
    val events: List<Outage>,
    val publishedAt: Instant,
    val checkedAt: Instant,
    val sourceUrl: String,
    val revision: String,
    val cancelled: Boolean = false,
    val uncertain: Boolean = false,
)
