/*
 * Outcomes of an outage refresh; RefreshWorker treats only PARTIAL_FAILURE as failed.
 */
package ua.callatix.widget

enum class RefreshResult { UNBOUND, SUCCESS, PARTIAL_FAILURE, SUPERSEDED }
