/*
 * One feed article with its publication instant and source address.
 */
package ua.callatix.widget

import java.time.Instant

data class OfficialArticle(
    val id: String,
    val title: String,
    val content: String,
    val publishedAt: Instant,
    val sourceUrl: String
)
