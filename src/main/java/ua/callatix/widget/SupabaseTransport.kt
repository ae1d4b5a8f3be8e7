/*
 * A single-method interface that POSTs a JSON body to a path, with an optional token, and returns
 * JSON.
 */
package ua.callatix.widget

import org.json.JSONObject

fun interface SupabaseTransport {
    fun post(path: String, body: JSONObject, token: String?): JSONObject
}
