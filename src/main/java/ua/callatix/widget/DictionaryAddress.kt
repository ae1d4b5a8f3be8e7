/*
 * Holds one chosen address as six strings, with a length and blank check, a display label and a
 * JSON form whose keys are the ones parse reads back.
 */
package ua.callatix.widget

import org.json.JSONObject

data class DictionaryAddress(
    val departmentId: String,
    val cityId: String,
    val city: String,
    val streetId: String,
    val street: String,
    val house: String,
) {
    val label: String get() = "$city, $street, $house"

    /**
     * Each field must be non-blank and at most 250 characters.
     */
    fun isValid(): Boolean =
        listOf(departmentId, cityId, city, streetId, street, house).all { it.isNotBlank() && it.length <= 250 }

    fun json(): JSONObject = JSONObject()
        .put("department", departmentId).put("cityId", cityId).put("city", city)
        .put("streetId", streetId).put("street", street).put("house", house)

    companion object {
        fun parse(value: JSONObject?): DictionaryAddress? = runCatching {
            // Non-local return from parse, since runCatching is inline; a missing key or failed
            // check also yields null.
            value ?: return null
            DictionaryAddress(
                value.getString("department"), value.getString("cityId"), value.getString("city"),
                value.getString("streetId"), value.getString("street"), value.getString("house"),
            ).also { require(it.isValid()) }
        }.getOrNull()
    }
}
