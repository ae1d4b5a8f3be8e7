package ua.callatix.widget.next

import java.time.LocalDate

/**
 * One calendar day shown in the widget and the slot [bands] to paint on it.
 *
 * [reference] marks bands taken from the reference schedule. [freshUntil] is
 * the moment up to which the bands are considered fresh. [countdown],
 * [referenceCountdown] and [uncertainBands] are optional extras for the day.
 */
data class WidgetDay(
    val date: LocalDate,
    val bands: String,
    val reference: Boolean,
    val freshUntil: Long,
    val countdown: WidgetCountdown? = null,
    val referenceCountdown: WidgetCountdown? = null,
    val uncertainBands: String? = null
)
