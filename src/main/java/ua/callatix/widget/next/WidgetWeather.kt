package ua.callatix.widget.next

/** Current widget weather cell: temperature, weather code and when it was checked. */
data class WidgetWeather(
    val temperature: Double,
    val code: Int,
    val checkedAt: Long
)
