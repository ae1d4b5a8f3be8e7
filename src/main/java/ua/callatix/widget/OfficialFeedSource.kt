/*
 * A single call that supplies articles and may throw IO or JSON errors.
 */
package ua.callatix.widget

import java.io.IOException
import org.json.JSONException

internal fun interface OfficialFeedSource {
    @Throws(IOException::class, JSONException::class)
    fun fetch(): List<OfficialArticle>
}
