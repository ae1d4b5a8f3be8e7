/*
 * Turns outage schedule queries into operator parameter maps, either by account number or by a
 * saved department address, after validating the inputs. The address path narrows the
 * department-wide response through DepartmentOutages for that address and category. The account
 * path returns the transport's text unchanged.
 */
package ua.callatix.widget

import android.content.Context
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONException
import ua.callatix.widget.core.AccountNumber
import ua.callatix.widget.core.Category

/** Запитує графіки відключень за особовим рахунком або адресою через транспорт оператора. */
internal class OutageApi(private val transport: OperatorTransport) : OutageSource {
    /**
     * Production wiring uses OperatorHttp, and tests can pass any OperatorTransport.
     */
    constructor(context: Context) : this(OperatorHttp(context))
    @Throws(JSONException::class)
    override fun fetchAddress(address: DictionaryAddress, category: Category, from: LocalDate, to: LocalDate): String {
        // An invalid address or a reversed range fails with require's default message, unlike the
        // messaged checks in fetch.
        require(address.isValid && from <= to)
        val result = transport.request(
            mapOf(
                "op" to "disconn_by_dept", "dept_id" to address.departmentId,
                "disconn_selector" to category.selector.toString(),
                "n_date" to from.format(dateFormat), "k_date" to to.format(dateFormat)
            )
        )
        return DepartmentOutages.filter(result, address, category)
    }

    override fun fetch(account: String, category: Category, from: LocalDate, to: LocalDate): String {
        // The normalized form is the one both validated and sent as abon_ls.
        val normalized = AccountNumber.normalize(account)
        require(AccountNumber.isValid(normalized)) { "Особовий рахунок має містити 11 цифр" }
        // Equal dates are accepted, which requests a single day.
        require(from <= to) { "Некоректний період запиту" }
        return transport.request(
            mapOf(
                "op" to "disconn_by_ls", "disconn_selector" to category.selector.toString(),
                "n_date" to from.format(dateFormat), "k_date" to to.format(dateFormat),
                "abon_ls" to normalized
            )
        )
    }

    companion object {
        private val dateFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.uuuu", Locale.ROOT)
    }
}
