/*
 * Single-method interface, so a lambda works; send may throw JSONException or SupabaseHttpFailure.
 */
package ua.callatix.widget

import org.json.JSONException

fun interface HeartbeatSource {
    @Throws(JSONException::class, SupabaseHttpFailure::class)
    fun send(id: String, version: String, isTest: Boolean): Boolean
}
