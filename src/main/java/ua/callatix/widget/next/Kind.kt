/*
 * Lists the schedule kinds, each with a wire code, a Ukrainian title and a numeric priority.
 */
package ua.callatix.widget.next

enum class Kind(val wire: String, val title: String, val priority: Int) {
  HOURLY("hourly", "За графіком", 1),
  PLANNED("planned", "Планові роботи", 2),
  UNPLANNED("unplanned", "Позапланове відключення", 2),
  EMERGENCY("emergency", "Аварійне відключення", 3);

  companion object {
    /**
     * Throws IllegalStateException unless exactly one entry's wire code equals the value. The
     * match is case-sensitive.
     */
    fun parse(value: String): Kind = entries.singleOrNull { it.wire == value } ?: error("Невідомий тип графіка")
  }
}
