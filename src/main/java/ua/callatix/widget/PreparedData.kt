package ua.callatix.widget

import java.time.LocalDate

import ua.callatix.widget.core.Category

/**
 * Prepared outage data for an account over a date range: the per-category snapshots, the failed categories
 * and the address dictionary.
 */
data class PreparedData(
    val account: String,
    val from: LocalDate,
    val to: LocalDate,
    val categories: Map<Category, PreparedCategory>,
    val failures: Set<Category>,
    val dictionary: DictionaryAddress? = null,
    /** Why each failed category failed. */
    val failureReasons: Map<Category, SourceFailure> = emptyMap(),
)
