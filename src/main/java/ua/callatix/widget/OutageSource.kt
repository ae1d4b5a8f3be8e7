/*
 * Contract for raw outage schedules by account, plus an address fetch whose default rejects every
 * call, so implementers may supply only fetch.
 */
package ua.callatix.widget

import java.time.LocalDate
import org.json.JSONException
import ua.callatix.widget.core.Category

internal interface OutageSource {
    fun fetch(account: String, category: Category, from: LocalDate, to: LocalDate): String

    /** Повертає графік лише для збереженого користувачем відділення/підчерги. */
    @Throws(JSONException::class)
    fun fetchAddress(address: DictionaryAddress, category: Category, from: LocalDate, to: LocalDate): String =
        throw IllegalArgumentException("Адресний запит недоступний")
}
