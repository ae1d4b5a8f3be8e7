/*
 * Asks for confirmation before requesting that the launcher pin a compact or detailed widget, and
 * shows manual steps instead when pinning is not supported. `show` first checks the activity's
 * state, any visible dialog and any pending request, then uses `build` to create the dialog. Its
 * positive button calls `WidgetPins.request` and reports each result through `feedback`. `show`,
 * `manual` and `close` all share the one `dialog` field, and `close` dismisses whichever dialog it
 * currently holds.
 */
package ua.callatix.widget

import android.app.Activity
import android.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.os.Handler
import android.os.Looper
import android.widget.Button

class WidgetPinPrompt(
    private val activity: Activity,
    private val feedback: (String) -> Unit,
) {
    private var dialog: AlertDialog? = null

    fun close() {
        dialog?.dismiss()
        dialog = null
    }

    fun show(compact: Boolean) {
        // A dialog cannot be attached to a finishing or destroyed activity, so in that state the
        // call does nothing.
        if (activity.isFinishing || activity.isDestroyed) return
        // This keeps a second prompt from stacking on top of one that is still visible.
        if (dialog?.isShowing == true) return
        if (WidgetPins.isPending(compact)) {
            feedback("Запит уже надіслано. Завершіть додавання або перевірте головні екрани.")
            return
        }
        if (!AppWidgetManager.getInstance(activity).isRequestPinAppWidgetSupported) {
            manual()
            return
        }

        // `exists` changes the text into a warning that adding again makes a copy, and it is also
        // passed on to the request.
        val exists = WidgetPins.exists(activity, compact)
        val label = if (compact) "компактний" else "детальний"
        val content = build(
            title = if (exists) "Перевірте головні екрани" else "Додати $label віджет?",
            message = if (exists) {
                "Android уже має $label віджет «Світло». Він може бути на іншому екрані. Додавайте повторно лише якщо не можете його знайти — інакше з’явиться копія."
            } else {
                "Віджет з’явиться на одному з головних екранів. Якщо Android відкриє підтвердження, завершіть додавання."
            },
            positiveLabel = if (exists) "Додати повторно" else "Додати",
            negativeLabel = if (exists) "Закрити" else "Скасувати",
        )
        dialog = content.dialog
        // The field is cleared only while it still points at this dialog, so a late dismissal of
        // an older dialog cannot drop a newer one.
        content.dialog.setOnDismissListener { if (dialog === content.dialog) dialog = null }
        var clicked = false
        // This listener replaces the plain dismiss listener set in `build`; the `clicked` flag and
        // the disabled button keep a double tap from sending two requests.
        content.positive.setOnClickListener {
            if (clicked) return@setOnClickListener
            clicked = true
            it.isEnabled = false
            content.dialog.dismiss()
            when (WidgetPins.request(activity, compact, exists)) {
                WidgetPins.Result.REQUESTED -> feedback("Запит на додавання надіслано. Перевірте головні екрани.")
                WidgetPins.Result.PENDING -> feedback("Запит уже надіслано. Завершіть додавання або перевірте головні екрани.")
                WidgetPins.Result.EXISTS -> {
                    feedback("Віджет уже додано. Перевірте головні екрани.")
                    // The call is posted so that the new prompt is built only after this click and
                    // the dismissal have finished, and by then the dismiss listener has already
                    // cleared `dialog`.
                    Handler(Looper.getMainLooper()).post { show(compact) }
                }
                WidgetPins.Result.UNSUPPORTED -> manual()
                WidgetPins.Result.FAILED -> feedback("Не вдалося додати віджет. Спробуйте ще раз.")
            }
        }
    }

    private fun manual() {
        // This dialog has no dismiss listener, so `dialog` still points to it after dismissal
        // until `close` runs or another dialog replaces it.
        dialog = build(
            title = "Додати віджет",
            message = "Затисніть порожнє місце на головному екрані → Віджети → Світло → оберіть потрібний розмір.",
            positiveLabel = "Зрозуміло",
        ).dialog
    }

    private data class Content(val dialog: AlertDialog, val positive: Button)

    private fun build(title: String, message: String, positiveLabel: String, negativeLabel: String? = null): Content {
        val content = AppDialogPanel(activity, title, tag = "widget_pin")
        content.setBody(content.text(message, "widget_pin_message"))
        val negative = negativeLabel?.let { content.button(it, "widget_pin_negative") }
        val positive = content.button(positiveLabel, "widget_pin_positive")
        /**
         * The compact footer is used only below 1.5 font scale, so 1.3 gives compact and 2.0 does
         * not; the negative button comes before the positive one.
         */
        content.footer(listOfNotNull(negative, positive), compact = activity.resources.configuration.fontScale < 1.5f, balanced = true)
        val shown = content.show()
        negative?.setOnClickListener { shown.dismiss() }
        positive.setOnClickListener { shown.dismiss() }
        return Content(shown, positive)
    }
}
