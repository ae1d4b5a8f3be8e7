/*
 * Builds the two weather requests, a settlement search limited to Ukraine and a forecast by
 * coordinates, and passes each URL to the injected request function, which defaults to
 * weatherHttpsGet. Both methods return the response text exactly as request gives it, and
 * replacing request swaps out the network call.
 */
package ua.callatix.widget

import java.io.UnsupportedEncodingException
import java.net.URLEncoder

internal class OpenMeteoSource(private val request: (String) -> String = { url -> weatherHttpsGet(url) }) : WeatherSource {
    @Throws(UnsupportedEncodingException::class)
    override fun search(city: String, region: String): String {
        val name = AddressWeather.settlementName(city)
        // After settlementName, the name must be 2 to 100 letters, combining marks, spaces,
        // apostrophes, dots or hyphens, so digits or commas fail with IllegalArgumentException.
        require(name.matches(Regex("[\\p{L}\\p{M} '’ʼ.\\-]{2,100}"))) { "Потрібна лише назва населеного пункту" }
        // Rejects names that begin with a street, building or flat prefix followed by whitespace,
        // for example "вул. Шевченка", even though that text passes the character rule above.
        require(!Regex("^(вул(?:иця)?\\.?|улица|ул\\.?|пров(?:улок)?\\.?|просп(?:ект)?\\.?|буд(?:инок)?\\.?|квартира|кв\\.?|street|avenue|road)\\s", RegexOption.IGNORE_CASE)
            .containsMatchIn(name)) { "Потрібна лише назва населеного пункту" }
        require(region.isBlank() || region.trim().matches(Regex("[\\p{L}\\p{M} '’ʼ.\\-]{2,100}"))) { "Некоректна назва області" }
        // The comma is added only after validation, so "Сміла" with region "Черкаська" becomes
        // "Сміла, Черкаська" without failing the character rule.
        val query = if (region.isBlank()) name else "$name, ${region.trim()}"
        return request("https://geocoding-api.open-meteo.com/v1/search?name=${URLEncoder.encode(query, "UTF-8")}&count=100&language=uk&format=json&countryCode=UA")
    }

    // Asks for current and hourly temperature, weather code and day flag in Celsius, with
    // unix-second times in GMT, covering the past day plus two forecast days.
    override fun fetch(location: WeatherLocation): String =
        request(
            "https://api.open-meteo.com/v1/forecast?latitude=${location.latitude}&longitude=${location.longitude}" +
                "&current=temperature_2m,weather_code,is_day&hourly=temperature_2m,weather_code,is_day" +
                "&temperature_unit=celsius&timeformat=unixtime&timezone=GMT&past_days=1&forecast_days=2"
        )
}
