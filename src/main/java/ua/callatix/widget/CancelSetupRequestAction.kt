/*
 * Callback object that forwards its invocation to MainActivity.cancelSetupRequest.
 */
package ua.callatix.widget

internal class CancelSetupRequestAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.cancelSetupRequest()
    }
}
