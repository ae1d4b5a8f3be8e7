/*
 * Applies the primary notice comparator and falls back to publishedAt only on ties. Passing
 * RefreshNoticeEffectiveComparator gives effective-then-published order.
 */
package ua.callatix.widget

import ua.callatix.widget.core.EmergencyNotice

internal class RefreshNoticeThenPublishedComparator<T>(private val primary: Comparator<EmergencyNotice>) : Comparator<EmergencyNotice> {
    override fun compare(a: EmergencyNotice, b: EmergencyNotice): Int {
        val result = primary.compare(a, b)
        return if (result != 0) result else compareValues(a.publishedAt, b.publishedAt)
    }
}
