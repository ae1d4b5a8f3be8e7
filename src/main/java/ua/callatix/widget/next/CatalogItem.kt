/*
 * Turns one JSON object into a CatalogItem, requiring a checked id and label, defaulting absent
 * address fields to empty strings and keeping a district name only from a verified, sourced entry
 * of at most 120 characters.
 */
package ua.callatix.widget.next

import org.json.JSONException
import org.json.JSONObject

data class CatalogItem(
    val id: String,
    val label: String,
    val operatorId: String = "",
    val city: String = "",
    val street: String = "",
    val house: String = "",
    val district: String? = null,
    val synthetic: Boolean = false,
) {
    companion object {
        @Throws(JSONException::class)
        fun parse(o: JSONObject): CatalogItem {
            val id = o.getString("id")
            // A non-matching id throws IllegalArgumentException rather than JSONException, so
            // callers must handle both.
            require(UUID_RE.matches(id))
            val label = o.getString("label")
            require(label.isNotBlank() && label.length <= 300)
            // A missing or non-object "district" gives null here, which leaves district null.
            val districtJson = o.optJSONObject("district")
            // The district name is only used when it is verified and has a source.
            val district =
                districtJson?.takeIf { it.optBoolean("verified") && it.optString("source").isNotBlank() }
                    ?.optString("name")
                    ?.takeIf { it.isNotBlank() && it.length <= 120 }
            // For absent keys, optString returns an empty string and optBoolean returns false,
            // which match the constructor defaults.
            return CatalogItem(
                id = id,
                label = label,
                operatorId = o.optString("operatorId"),
                city = o.optString("city"),
                street = o.optString("street"),
                house = o.optString("house"),
                district = district,
                synthetic = o.optBoolean("synthetic"),
            )
        }
    }
}
