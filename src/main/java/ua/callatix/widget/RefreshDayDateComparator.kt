/*
 * Orders OfficialDay values by date, ascending, through compareValues.
 */
package ua.callatix.widget

import ua.callatix.widget.core.OfficialDay

internal class RefreshDayDateComparator<T>(
    ) : Comparator<OfficialDay> {
    override fun compare(a: OfficialDay, b: OfficialDay): Int = compareValues(a.date, b.date)
}
