/*
 * Paints one IconFamily icon, chosen by id, centered in the drawable's bounds in a single color
 * that setAlpha and setTint update.
 */
package ua.callatix.widget

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

internal class IconFamilyDrawable(
    private var ink: Int,
    private val id: String,
    private val full: Boolean,
    private val pixels: Int,
) : Drawable() {
    /**
     * Passes the center of the bounds and the shorter of their two sides as the icon size.
     */
    override fun draw(canvas: Canvas) {
        IconFamily.draw(
            canvas,
            id,
            bounds.exactCenterX(),
            bounds.exactCenterY(),
            minOf(bounds.width(), bounds.height()),
            ink,
            full,
        )
    }

    override fun setAlpha(alpha: Int) {
        // Replaces only the alpha byte of ink, with alpha clamped to 0..255; e.g. 0xFF112233 with
        // alpha 128 becomes 0x80112233.
        ink = (ink and 0x00FFFFFF) or (alpha.coerceIn(0, 255) shl 24)
        invalidateSelf()
    }

    /**
     * Color filters are ignored.
     */
    override fun setColorFilter(colorFilter: ColorFilter?) = Unit

    @Deprecated("Required Drawable compatibility")
    override fun getOpacity() = PixelFormat.TRANSLUCENT

    override fun getIntrinsicWidth() = pixels

    override fun getIntrinsicHeight() = pixels

    /**
     * Replaces the whole color including alpha, so a later setTint undoes an earlier setAlpha.
     */
    override fun setTint(tintColor: Int) {
        ink = tintColor
        invalidateSelf()
    }
}
