/*
 * A full-screen overlay that stays hidden until showFailure fills it with a themed dialog panel
 * showing an error message and a retry button. showFailure builds a context with night mode forced
 * on or off and takes the panel styling and background colour from it. It then replaces any
 * earlier children, shows the overlay and focuses the button. onMeasure later limits the width of
 * that single child before the normal frame measurement runs.
 */
package ua.callatix.pwa.parity

import android.content.Context
import android.content.res.Configuration
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout

import ua.callatix.widget.AppDialogPanel
import ua.callatix.widget.Palette

class MainFrameRecoveryView(
    context: Context,
    private val retry: () -> Unit,
) : FrameLayout(context) {

    init {
        tag = "document_recovery"
        visibility = GONE
    }

    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    /**
     * The width is the parent width minus 40dp, for the 20dp margins on each side, never below 0
     * and at most 560dp. For example, a 360dp-wide frame gives the child 320dp. The layout params
     * are rewritten before super.onMeasure so that the frame measures the child with the capped
     * width.
     */
    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (childCount > 0) {
            val child = getChildAt(0)
            val params = child.layoutParams as LayoutParams
            val margins = dp(40)
            val available = (MeasureSpec.getSize(widthMeasureSpec) - margins).coerceAtLeast(0)
            params.width = minOf(available, dp(560))
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    fun showFailure(light: Boolean = false) {
        val configuration = Configuration(resources.configuration)
        // Only the night bits are replaced, and the other uiMode bits, such as the UI type, are
        // kept from the current configuration.
        configuration.uiMode = (if (light) Configuration.UI_MODE_NIGHT_NO else Configuration.UI_MODE_NIGHT_YES) or
            (configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv())
        val localized = context.createConfigurationContext(configuration)
        val panel = AppDialogPanel(localized, "Світло", prefix = "document_recovery")
        val retryButton = panel.button("Спробувати ще", "document_retry")
        retryButton.setOnClickListener {
            // The button is disabled on the first tap, so retry runs once per panel until
            // showFailure builds a new, enabled button.
            retryButton.isEnabled = false
            retry()
        }
        setBackgroundColor(Palette.app(localized).background)
        panel.setBody(panel.text("Не вдалося завантажити дані.", "document_error"))
        panel.footer(listOf<Button>(retryButton))
        // Earlier panels are removed, so repeated failures never stack dialogs.
        removeAllViews()
        addView(panel.content, LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT,
            Gravity.CENTER,
        ).also {
            it.setMargins(dp(20), dp(20), dp(20), dp(20))
        })
        visibility = VISIBLE
        retryButton.requestFocus()
    }
}
