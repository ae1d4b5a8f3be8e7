/*
 * Valid when the address is non-blank and either the account number is valid or the account is
 * empty and both address and city match a valid dictionary entry.
 */
package ua.callatix.widget

import ua.callatix.widget.core.AccountNumber

data class ConfirmedBinding(
    val account: String,
    val address: String,
    val city: String = "",
    val dictionary: DictionaryAddress? = null
) {
    val isValid: Boolean
        get() = address.isNotBlank() && (AccountNumber.isValid(account) ||
            account.isEmpty() && dictionary?.isValid == true &&
            address == dictionary.label && city == dictionary.city)
}
