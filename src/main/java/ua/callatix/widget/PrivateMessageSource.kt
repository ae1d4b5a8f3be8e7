/*
 * Fetches a string payload for an installation, proof and version.
 */
package ua.callatix.widget

import org.json.JSONException

fun interface PrivateMessageSource {
    @Throws(JSONException::class, SupabaseHttpFailure::class)
    fun fetch(installation: String, proof: String, version: Long): String
}
