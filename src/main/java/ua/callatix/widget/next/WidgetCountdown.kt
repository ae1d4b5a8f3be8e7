/*
 * Holds countdown data: a restore flag plus target and validUntil as Long values.
 */
package ua.callatix.widget.next

data class WidgetCountdown(val restore: Boolean, val target: Long, val validUntil: Long)
