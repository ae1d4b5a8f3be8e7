/*
 * Defines a source of raw weather and city-search response text.
 */
package ua.callatix.widget

import java.io.UnsupportedEncodingException

interface WeatherSource {
    fun fetch(location: WeatherLocation): String

    @Throws(UnsupportedEncodingException::class)
    fun search(city: String, region: String): String
}
