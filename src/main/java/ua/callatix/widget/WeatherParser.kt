/*
 * Turns weather-service JSON into a snapshot or a list of locations, and rejects anything
 * malformed. parse checks the units, reads the current block and 1 to 168 hourly entries, and
 * sorts them. It then requires every hour of the fetch day in KYIV_ZONE and the three whole hours
 * after the fetch time before computing that day's minimum and maximum. locations keeps only UA
 * populated places, optionally matching a region, and drops duplicates. Both run inside validated,
 * so any failure reaches the caller as one IllegalArgumentException that wraps its cause.
 */
package ua.callatix.widget

import java.time.Instant
import java.util.Locale
import org.json.JSONObject
import ua.callatix.widget.core.KYIV_ZONE

object WeatherParser {

    /**
     * Seconds in one hour, used both to step through the local day and to round the fetch time up
     * to the next full hour.
     */
    private const val HOUR_SECONDS = 3_600L

    fun parse(raw: String, location: WeatherLocation, fetchedAt: Instant): WeatherSnapshot = validated {
        val root = JSONObject(raw)
        // A response whose error flag is true is rejected; a missing flag counts as false.
        require(!root.optBoolean("error", false))

        // Both unit blocks must report epoch seconds and Celsius, because times are read as epoch
        // seconds and temperatures are stored without conversion.
        for (block in listOf("current_units", "hourly_units")) {
            val units = root.getJSONObject(block)
            require(units.getString("time") == "unixtime")
            require(units.getString("temperature_2m") == "\u00b0C")
        }

        val current = root.getJSONObject("current")
        val currentMeasuredAt = Instant.ofEpochSecond(integer(current.get("time")))
        val currentTemperatureC = temperature(current.get("temperature_2m"))
        val currentWeatherCode = weatherCode(current.get("weather_code"))
        val currentIsDay = daylight(current.get("is_day"))

        val hourly = root.getJSONObject("hourly")
        val times = hourly.getJSONArray("time")
        val temperatures = hourly.getJSONArray("temperature_2m")
        val weatherCodes = hourly.getJSONArray("weather_code")
        val daylight = hourly.getJSONArray("is_day")
        // The three value arrays must match the time array in length, so that one index reads one
        // hour consistently.
        require(times.length() in 1..168)
        require(listOf(temperatures, weatherCodes, daylight).all { it.length() == times.length() })

        val hourlyBySecond = mutableListOf<WeatherHour>()
        for (index in 0 until times.length()) {
            val epochSecond = integer(times.get(index))
            // Each hourly time must fall exactly on an hour boundary, so the exact-key lookups
            // below can find it: 7200 passes and 7260 fails.
            require(epochSecond % 3_600L == 0L)
            hourlyBySecond.add(
                WeatherHour(
                    time = Instant.ofEpochSecond(epochSecond),
                    temperatureC = temperature(temperatures.get(index)),
                    weatherCode = weatherCode(weatherCodes.get(index)),
                    isDay = daylight(daylight.get(index)),
                ),
            )
        }
        val sortedHourly = hourlyBySecond.sortedBy { it.time }
        // Mapping by time collapses equal times, so a map smaller than the list means a duplicate
        // hour, and the response is rejected.
        require(sortedHourly.associateBy { it.time }.size == sortedHourly.size)

        // The fetch day is taken in KYIV_ZONE and runs from local midnight to the next midnight,
        // so a day with a clock change yields 23 or 25 hours rather than 24.
        val currentDate = fetchedAt.atZone(KYIV_ZONE).toLocalDate()
        val dayStart = currentDate.atStartOfDay(KYIV_ZONE).toInstant()
        val dayEndExclusive = currentDate.plusDays(1).atStartOfDay(KYIV_ZONE).toInstant()
        val todaySequence = generateSequence(dayStart) { it.plusSeconds(HOUR_SECONDS) }
            .takeWhile { it < dayEndExclusive }
            .toList()
        // Every hour of that local day must be present; otherwise the minimum and maximum would
        // cover only part of the day.
        require(todaySequence.all { it in sortedHourly.associateBy(WeatherHour::time) }) {
            "\u041d\u0435\u043f\u043e\u0432\u043d\u0430 \u0434\u043e\u0431\u0430 \u043f\u0440\u043e\u0433\u043d\u043e\u0437\u0443"
        }

        // The three full hours following the fetch time must all be present.
        val nextThreeStart = Instant.ofEpochSecond((fetchedAt.epochSecond / HOUR_SECONDS + 1) * HOUR_SECONDS)
        val byTime = sortedHourly.associateBy(WeatherHour::time)
        // For a fetch at epoch 7300, 7300 / 3600 = 2, so the required hours are 10800, 14400 and
        // 18000; a fetch exactly at 7200 still starts at 10800.
        for (offset in 0..2) {
            require(byTime.containsKey(nextThreeStart.plusSeconds(offset * HOUR_SECONDS))) {
                "\u041d\u0435\u043f\u043e\u0432\u043d\u0438\u0439 \u043f\u043e\u0433\u043e\u0434\u0438\u043d\u043d\u0438\u0439 \u043f\u0440\u043e\u0433\u043d\u043e\u0437"
            }
        }

        // The minimum and maximum come only from the fetch day's hours, while hourly keeps every
        // parsed hour sorted by time.
        WeatherSnapshot(
            location = location,
            fetchedAt = fetchedAt,
            currentMeasuredAt = currentMeasuredAt,
            currentTemperatureC = currentTemperatureC,
            currentWeatherCode = currentWeatherCode,
            currentIsDay = currentIsDay,
            hourly = sortedHourly,
            todayDate = currentDate,
            minTemperatureC = todaySequence.map { byTime.getValue(it).temperatureC }.minOrThrow(),
            maxTemperatureC = todaySequence.map { byTime.getValue(it).temperatureC }.maxOrThrow(),
        )
    }

    fun locations(raw: String, region: String = ""): List<WeatherLocation> = validated {
        val root = JSONObject(raw)
        require(!root.optBoolean("error", false))
        // An absent results array yields an empty list rather than an error.
        val results = root.optJSONArray("results") ?: return@validated emptyList()

        val parsed = mutableListOf<WeatherLocation>()
        for (index in 0 until results.length()) {
            // Each result is parsed in its own runCatching, so a malformed entry, or one that
            // fails WeatherLocation validation, is skipped instead of failing the whole list; the
            // filters return null to the same effect.
            runCatching {
                val item = results.getJSONObject(index)
                if (item.optString("country_code") != "UA") return@runCatching null
                if (!item.optString("feature_code").startsWith("PPL")) return@runCatching null
                val admin1 = item.optString("admin1")
                // A blank region turns this filter off; otherwise both sides are normalized before
                // they are compared.
                if (region.isNotBlank() && normalizedRegion(region) != normalizedRegion(admin1)) return@runCatching null
                // A population that is missing, non-numeric, zero or negative becomes null.
                WeatherLocation(
                    name = item.getString("name").trim(),
                    region = admin1,
                    latitude = number(item.get("latitude")),
                    longitude = number(item.get("longitude")),
                    district = item.optString("admin2"),
                    population = (item.opt("population") as? Number)?.toLong()?.takeIf { it > 0L },
                )
            }.getOrNull()?.let(parsed::add)
        }

        // Deduplicates on the name and exact coordinates, keeping the first occurrence in response
        // order.
        val seen = mutableSetOf<Triple<String, Double, Double>>()
        parsed.filter { seen.add(Triple(it.name, it.latitude, it.longitude)) }
    }

    /**
     * Lowercases with the ROOT locale, strips apostrophe characters and a fixed set of region
     * words, trims and collapses whitespace, then maps a listed group of spellings to one key. For
     * example, "Cherkasy Oblast" becomes "cherkasy oblast", then "cherkasy ", then "cherkasy".
     */
    private fun normalizedRegion(value: String): String =
        value.lowercase(Locale.ROOT)
            .replace(Regex("[\u2019'\u02bc]"), "")
            .replace(Regex("\\b(oblast|region)\\b|\u043e\u0431\u043b\u0430\u0441\u0442\u044c"), "")
            .trim()
            .replace(Regex("\\s+"), " ")
            .let { if (it in setOf("\u0447\u0435\u0440\u043a\u0430\u0441\u044c\u043a\u0430", "\u0447\u0435\u0440\u043a\u0430\u0441\u0441\u043a\u0430\u044f", "cherkasy", "cherkaska", "cherkassy", "cherkasskaya")) "cherkasy" else it }

    /**
     * Accepts only JSON numbers, so a numeric string fails; NaN and infinities are also rejected.
     */
    private fun number(value: Any): Double {
        require(value is Number)
        return value.toDouble().also { require(it.isFinite()) }
    }

    /**
     * Rejects fractional values: 3.0 gives 3, while 3.5 fails because 3 converted back is 3.0,
     * which differs from 3.5.
     */
    private fun integer(value: Any): Long {
        val number = number(value)
        val whole = number.toLong()
        require(number == whole.toDouble())
        return whole
    }

    private fun temperature(value: Any): Double = number(value)

    /**
     * Weather codes must be whole numbers from 0 to 99.
     */
    private fun weatherCode(value: Any): Int =
        integer(value).also { require(it in 0..99) }.toInt()

    /**
     * Only 0 and 1 are accepted; any other whole number throws the same message a failed require
     * gives.
     */
    private fun daylight(value: Any): Boolean =
        when (integer(value)) {
            0L -> false
            1L -> true
            else -> throw IllegalArgumentException("Failed requirement.")
        }

    /**
     * Wraps any Exception, including JSON errors and failed requires, in one
     * IllegalArgumentException with a fixed message, keeping the original as its cause.
     */
    private inline fun <T> validated(block: () -> T): T =
        try {
            block()
        } catch (error: Exception) {
            throw IllegalArgumentException("\u041d\u0435\u043a\u043e\u0440\u0435\u043a\u0442\u043d\u0430 \u0432\u0456\u0434\u043f\u043e\u0432\u0456\u0434\u044c \u043f\u043e\u0433\u043e\u0434\u043d\u043e\u0433\u043e \u0441\u0435\u0440\u0432\u0456\u0441\u0443", error)
        }
}
