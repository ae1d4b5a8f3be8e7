package ua.callatix.widget.core

// Classification uses both the category and the type text. Order matters:
// emergency and unplanned must be matched before the generic planned bucket.
enum class OutageKind(val label: String, val category: Category) {
    HOURLY("За графіком", Category.SCHEDULE),
    PLANNED("Планові роботи", Category.PLANNED),
    UNPLANNED("Позапланове відключення", Category.PLANNED),
    EMERGENCY("Аварійне відключення", Category.EMERGENCY);

    companion object {
        fun of(event: Outage): OutageKind = when {
            event.category == Category.EMERGENCY -> EMERGENCY
            // Matched on type text before the category check, so an event whose category is
            // PLANNED but whose type mentions "позаплан" becomes UNPLANNED, not PLANNED.
            event.type.contains("позаплан", ignoreCase = true) -> UNPLANNED
            event.category == Category.PLANNED -> PLANNED
            else -> HOURLY
        }
    }
}
