/*
 * Holds a named address profile together with its confirmed binding.
 */
package ua.callatix.widget

data class AddressProfile(
    val id: String,
    val name: String,
    val binding: ConfirmedBinding
)
