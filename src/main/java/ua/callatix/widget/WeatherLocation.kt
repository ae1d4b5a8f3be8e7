/*
 * Holds a place whose constructor rejects a blank name or out-of-range coordinates, and builds a
 * two-line label from it: the non-blank names joined by commas, then the coordinates fixed at five
 * decimals, with a suffix only when population is positive.
 */
package ua.callatix.widget

import java.util.Locale

data class WeatherLocation(
    val name: String,
    val region: String,
    val latitude: Double,
    val longitude: Double,
    val district: String = "",
    val population: Long? = null,
) {
    init {
        require(name.isNotBlank())
        require(latitude.isFinite() && latitude in -90.0..90.0)
        require(longitude.isFinite() && longitude in -180.0..180.0)
    }

    val displayLabel: String
        get() {
            val place = listOf(name, region, district).filter(String::isNotBlank).joinToString(", ")
            val coordinates = String.format(Locale.ROOT, "%.5f, %.5f", latitude, longitude)
            val population = population?.takeIf { it > 0L }?.let { " \u00b7 \u043d\u0430\u0441\u0435\u043b\u0435\u043d\u043d\u044f: $it" } ?: ""

            return "$place\n$coordinates$population"
        }
}
