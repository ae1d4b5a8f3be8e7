/*
 * Orders OfficialArticle values by publishedAt, ascending, through compareValues.
 */
package ua.callatix.widget

import ua.callatix.widget.core.OfficialArticle

internal class RefreshArticleComparator<T>(
    ) : Comparator<OfficialArticle> {
    override fun compare(a: OfficialArticle, b: OfficialArticle): Int = compareValues(a.publishedAt, b.publishedAt)
}
