/*
 * One location reading with its accuracy radius and its own timestamp.
 */
package ua.callatix.widget

import java.time.Instant

internal data class GeoFix(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Double,
    val time: Instant,
)
