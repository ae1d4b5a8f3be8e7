/*
 * Zoom levels: display label and window minutes, null meaning whole day.
 */
package ua.callatix.widget.core

enum class TimelineZoom(val label: String, val minutes: Long?) {
    DAY("Доба", null),
    SIX_HOURS("6 год", 360),
    HOUR("1 год", 60),
}
