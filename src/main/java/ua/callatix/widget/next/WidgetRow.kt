package ua.callatix.widget.next

/**
 * One row of the widget: its identity and labels, the current [snapshot],
 * the calendar [days] to show under it (may be empty), and the optional
 * [sensorPower] reading. [provisionalAddress] marks an address that is not
 * yet confirmed.
 */
data class WidgetRow(
    val id: String,
    val name: String,
    val label: String,
    val lineId: String?,
    val snapshot: Universal?,
    val days: List<WidgetDay> = emptyList(),
    val groupCode: String? = null,
    val sensorPower: WidgetSensorPower? = null,
    val addressId: String? = null,
    val provisionalAddress: Boolean = false
)
