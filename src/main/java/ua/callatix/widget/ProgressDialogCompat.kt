/*
 * Shows a modal spinner with a label as soon as it is constructed, and hides it through dismiss.
 * Cancelling is offered only when onCancel is given; then both the cancel button and the back key
 * call it. Touches outside never close the dialog.
 */
package ua.callatix.widget

import android.app.AlertDialog
import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

internal class ProgressDialogCompat(
    context: Context,
    label: String,
    onCancel: (() -> Unit)? = null,
) {
    /**
     * Constructing an instance is enough to display the dialog, because show() runs during
     * construction. Styling is applied after show().
     */
    private val dialog: AlertDialog = AppDialogs.builder(context)
        .setView(
            LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(32, 32, 32, 32)
                addView(ProgressBar(context))
                addView(
                    TextView(context).apply {
                        text = label
                        setPadding(24, 0, 0, 0)
                    },
                )
            },
        )
        .setCancelable(onCancel != null)
        .apply {
            onCancel?.let { cancel ->
                setNegativeButton("Скасувати") { _, _ -> cancel() }
                setOnCancelListener { cancel() }
            }
        }
        .create()
        .apply {
            setCanceledOnTouchOutside(false)
            show()
            AppDialogs.style(this)
        }

    /**
     * Once the dialog is gone, further calls do nothing.
     */
    fun dismiss() {
        if (dialog.isShowing) dialog.dismiss()
    }
}
