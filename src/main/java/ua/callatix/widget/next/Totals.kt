/*
 * Groups three Long totals for off, on and unknown.
 */
package ua.callatix.widget.next

data class Totals(val off: Long, val on: Long, val unknown: Long)
