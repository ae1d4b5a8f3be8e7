/*
 * Applies the primary day comparator and, only when it reports a tie, orders by queue ascending.
 */
package ua.callatix.widget

import ua.callatix.widget.core.OfficialDay

internal class RefreshDayThenQueueComparator<T>(private val primary: Comparator<OfficialDay>) : Comparator<OfficialDay> {
    override fun compare(a: OfficialDay, b: OfficialDay): Int {
        val result = primary.compare(a, b)
        return if (result != 0) result else compareValues(a.queue, b.queue)
    }
}
