/*
 * Pairs a fix with the caller's clock reading when it was observed.
 */
package ua.callatix.widget

import java.time.Instant

internal data class GeoObservation(val fix: GeoFix, val observedAt: Instant)
