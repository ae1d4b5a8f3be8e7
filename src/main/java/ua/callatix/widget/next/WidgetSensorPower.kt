package ua.callatix.widget.next

/**
 * Measured home-power state for one widget row: whether power is [on] and
 * the instant [validUntil] up to which that state holds.
 */
data class WidgetSensorPower(
    val on: Boolean,
    val validUntil: Long
)
