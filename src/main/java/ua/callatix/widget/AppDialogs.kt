/*
 * Creates AlertDialog builders themed for the light or dark appearance, and restyles a created
 * dialog's window to a flat, rounded surface matching AppDialogPanel.
 */
package ua.callatix.widget

import android.app.AlertDialog
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.ContextThemeWrapper
import ua.callatix.pwa.parity.R

internal object AppDialogs {
    fun builder(context: Context): AlertDialog.Builder =
        AlertDialog.Builder(
            ContextThemeWrapper(
                context,
                if (AppAppearance.light(context)) R.style.CallatixDialogLight else R.style.CallatixDialog,
            ),
        )

    /**
     * The 24 dp corner radius is converted with the density directly, matching the panel's own
     * rounded content background. Window calls are skipped when the dialog has no window.
     */
    fun style(dialog: AlertDialog) {
        val colors = Palette.app(dialog.context)
        dialog.window?.setBackgroundDrawable(
            GradientDrawable().apply {
                setColor(colors.surface)
                cornerRadius = 24f * dialog.context.resources.displayMetrics.density
            },
        )
        dialog.window?.elevation = 0f
        dialog.window?.decorView?.apply {
            stateListAnimator = null
            elevation = 0f
            translationZ = 0f
        }
    }
}
