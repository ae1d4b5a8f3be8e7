/*
 * Turns a numeric weather code into one glyph for the widget; any code not matched by a listed
 * branch gets the umbrella glyph.
 */
package ua.callatix.widget.next

/**
 * Maps a weather code to the glyph shown in the widget; a clear sky shows a
 * moon instead of a sun when [day] is false.
 */
fun widgetWeatherIcon(code: Int, day: Boolean = true): String =
    when (code) {
        0 -> if (day) "☀" else "☾"
        1, 2 -> "⛅"
        3 -> "☁"
        45, 48 -> "≋"
        71, 73, 75, 77, 85, 86 -> "❄"
        95, 96, 99 -> "ϟ"
        else -> "☂"
    }
