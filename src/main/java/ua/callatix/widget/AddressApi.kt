/*
 * Fetches the operator's address dictionaries one level at a time by parent id: departments, then
 * cities, streets and houses. It then resolves a street and house to account numbers, or checks a
 * given account against them. Each call sends a parameter map through the transport and parses the
 * reply with rows. rows accepts a JSON array, or an object whose values are row objects. text
 * requires every needed field to be a non-empty string or number. Bad input shows up as
 * IllegalArgumentException with a user-facing message.
 */
package ua.callatix.widget

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import ua.callatix.widget.core.AccountNumber

class AddressApi(private val transport: OperatorTransport) {
    constructor(context: Context) : this(OperatorHttp(context))

    fun departments() = dictionary(mapOf("op" to "department_list"))

    fun cities(dept: String): List<AddressItem> {
        require(dept.isNotBlank()) { "Оберіть філію" }
        return dictionary(mapOf("op" to "city_list", "dept_id" to dept))
    }

    fun streets(city: String): List<AddressItem> {
        require(city.isNotBlank()) { "Оберіть населений пункт" }
        return dictionary(
            mapOf(
                "op" to "street_list",
                "city_id" to city,
                "search_name" to ""
            )
        )
    }

    fun houses(street: String): List<String> {
        require(street.isNotBlank()) { "Оберіть вулицю" }
        return rows(
            transport.request(
                mapOf(
                    "op" to "house_list",
                    "street_id" to street,
                    "search_name" to ""
                )
            )
        ).map { text(it, "HOUSE") }.distinct()
    }

    fun resolve(street: String, house: String): AddressResolution {
        require(street.isNotBlank() && house.isNotBlank()) { "Оберіть вулицю та будинок" }
        val values = rows(
            transport.request(
                mapOf(
                    "op" to "ls_list_by_addr",
                    "street_id" to street,
                    "house" to house
                )
            )
        ).map {
            // A missing or non-string ADDRESS becomes empty, and the check below then rejects it.
            val value = ResolvedAddress(AccountNumber.normalize(text(it, "LS")), (it.opt("ADDRESS") as? String)?.trim().orEmpty())
            require(AccountNumber.isValid(value.account) && value.address.isNotEmpty()) { "Некоректний запис адреси" }
            value
        }.distinct()
        return when (values.size) {
            0 -> AddressResolution.Empty
            1 -> AddressResolution.Unique(values.single())
            else -> AddressResolution.Ambiguous
        }
    }

    /**
     * Returns the single address for the account. It returns null on invalid input, no match, any
     * blank address, or more than one different address.
     */
    fun verify(account: String, street: String, house: String): String? {
        val number = AccountNumber.normalize(account)
        if (!AccountNumber.isValid(number) || street.isBlank() || house.isBlank()) return null
        val records = rows(
            transport.request(
                mapOf(
                    "op" to "ls_list_by_addr",
                    "street_id" to street,
                    "house" to house
                )
            )
        ).filter { AccountNumber.normalize(it.opt("LS")?.toString().orEmpty()) == number }
        if (records.isEmpty()) return null
        val addresses = records.map { (it.opt("ADDRESS") as? String)?.trim().orEmpty() }
        if (addresses.any { it.isEmpty() }) return null
        return addresses.distinct().singleOrNull()
    }

    private fun dictionary(parameters: Map<String, String>) = rows(transport.request(parameters)).map {
        AddressItem(text(it, "ID"), text(it, "NAME"))
    }.distinct()

    private fun rows(raw: String): List<JSONObject> = try {
        val tokener = JSONTokener(raw)
        val root = tokener.nextValue()
        require(tokener.nextClean() == '\u0000') { "Зайві дані у відповіді" }
        when (root) {
            is JSONArray -> List(root.length()) {
                root.optJSONObject(it) ?: throw IllegalArgumentException("Некоректний запис довідника")
            }
            is JSONObject -> root.keys().asSequence().map {
                root.optJSONObject(it) ?: throw IllegalArgumentException("Некоректний запис довідника")
            }.toList()
            else -> throw IllegalArgumentException("Некоректний довідник оператора")
        }
    } catch (_: Exception) {
        // This catch also replaces the more specific require messages above with this one generic
        // message.
        throw IllegalArgumentException("Не вдалося прочитати довідник оператора")
    }

    private fun text(row: JSONObject, key: String): String {
        val value = row.opt(key)
        require(value is String || value is Number) { "Некоректний запис довідника" }
        // Values made only of whitespace fail after trimming.
        return value.toString().trim().also { require(it.isNotEmpty()) { "Порожній запис довідника" } }
    }
}
