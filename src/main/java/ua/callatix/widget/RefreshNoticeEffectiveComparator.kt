/*
 * Orders EmergencyNotice values by effectiveAt, ascending, through compareValues.
 */
package ua.callatix.widget

import ua.callatix.widget.core.EmergencyNotice

internal class RefreshNoticeEffectiveComparator<T>(
    ) : Comparator<EmergencyNotice> {
    override fun compare(a: EmergencyNotice, b: EmergencyNotice): Int = compareValues(a.effectiveAt, b.effectiveAt)
}
