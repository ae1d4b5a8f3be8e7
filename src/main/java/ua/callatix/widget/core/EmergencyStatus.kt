/*
 * Holds what EmergencyPolicy.status returns, including staleness and whether the emergency is
 * confirmed.
 */
package ua.callatix.widget.core

import java.time.Instant

data class EmergencyStatus(
    val active: Boolean = false,
    val hourly: HourlyValidity = HourlyValidity.ACTIVE,
    val since: Instant? = null,
    val sourceUrl: String = "",
    val stale: Boolean = false,
    val confirmedActive: Boolean = false,
)
