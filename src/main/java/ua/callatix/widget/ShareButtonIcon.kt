/*
 * Prefixes a button's current label with a share icon tinted and sized to its text, keeping the
 * plain label as the content description. The icon is drawn by an ImageSpan subclass that centres
 * it vertically on the text rather than on the baseline.
 */
package ua.callatix.widget

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ImageSpan
import android.widget.Button

object ShareButtonIcon {
    fun apply(button: Button, color: Int) {
        val label = button.text.toString()
        val source = button.resources.getDrawable(R.drawable.ic_share_outline, null).mutate()
        source.setTint(color)
        // Icon edge is 1.2 times the text size in pixels, at least 1, so 14px text gives a 16px
        // icon.
        val size = (button.textSize * 1.2f).toInt().coerceAtLeast(1)
        source.setBounds(0, 0, size, size)
        // The object replacement character carries the icon span, and the no-break space keeps the
        // icon on the same line as the label.
        val content = SpannableString("\uFFFC\u00A0$label").apply {
            setSpan(CenteredIcon(source), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        button.text = content
        button.contentDescription = label
    }

    private class CenteredIcon(drawable: Drawable) : ImageSpan(drawable) {
        override fun draw(canvas: Canvas, text: CharSequence, start: Int, end: Int,
                          x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
            val save = canvas.save()
            // Ascent is negative, so y plus half of ascent plus descent is the text's vertical
            // centre, and subtracting half the icon height centres the icon there.
            canvas.translate(
                x,
                y + (paint.fontMetrics.ascent + paint.fontMetrics.descent) / 2f -
                    drawable.bounds.height() / 2f
            )
            drawable.draw(canvas)
            // Restoring the canvas keeps this translation from shifting whatever is drawn
            // afterwards.
            canvas.restoreToCount(save)
        }
    }
}
