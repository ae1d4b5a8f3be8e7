/*
 * Proposed new centre in degrees, with its distance from the anchor.
 */
package ua.callatix.widget

internal data class GeoChangeSuggestion(
    val latitude: Double,
    val longitude: Double,
    val distanceMetres: Double,
)
