/*
 * Callback object that forwards its invocation to MainActivity.cancelAccountChange.
 */
package ua.callatix.widget

internal class CancelAccountChangeAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.cancelAccountChange()
    }
}
