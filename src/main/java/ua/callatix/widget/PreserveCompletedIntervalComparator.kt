/*
 * Orders OfficialInterval values by start, ascending, through compareValues.
 */
package ua.callatix.widget

import ua.callatix.widget.core.OfficialInterval

internal class PreserveCompletedIntervalComparator<T>(
    ) : Comparator<OfficialInterval> {
    override fun compare(a: OfficialInterval, b: OfficialInterval): Int = compareValues(a.start, b.start)
}
