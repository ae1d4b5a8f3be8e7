/*
 * Orders EmergencyNotice values by publishedAt, ascending, through compareValues.
 */
package ua.callatix.widget

import ua.callatix.widget.core.EmergencyNotice

internal class RefreshNoticePublishedComparator<T>(
    ) : Comparator<EmergencyNotice> {
    override fun compare(a: EmergencyNotice, b: EmergencyNotice): Int = compareValues(a.publishedAt, b.publishedAt)
}
