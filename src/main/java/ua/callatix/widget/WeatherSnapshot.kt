/*
 * Holds one weather fetch, with current, hourly and daily values, and decides whether it is still
 * usable.
 */
package ua.callatix.widget

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import ua.callatix.widget.core.KYIV_ZONE

data class WeatherSnapshot(
    val location: WeatherLocation,
    val fetchedAt: Instant,
    val currentAt: Instant,
    val temperatureC: Double,
    val weatherCode: Int,
    val isDay: Boolean,
    val hourly: List<WeatherHour>,
    val dailyDate: LocalDate,
    val minC: Double,
    val maxC: Double,
    val error: String? = null
) {
    /**
     * Both timestamps must fall between two hours before now and five minutes after it, so at
     * 12:00 a fetch at 09:59 is stale. The daily date must also equal today's date in the Kyiv
     * zone.
     */
    fun isFresh(now: Instant = Instant.now()): Boolean =
        error == null && dailyDate == now.atZone(KYIV_ZONE).toLocalDate() &&
        listOf(fetchedAt, currentAt).all { !it.isBefore(now.minus(Duration.ofHours(2))) && !it.isAfter(now.plusSeconds(300)) } &&
            nextHours(now).size == 3

    /**
     * Only hours strictly after now count, in list order, with count clamped to 0..24.
     */
    fun nextHours(now: Instant = Instant.now(), count: Int = 3): List<WeatherHour> =
        hourly.filter { it.time > now }.take(count.coerceIn(0, 24))
}
