/*
 * Wraps a content view in a FrameLayout that takes the stable insets of mask 647 as its own
 * padding and hands the child a rebuilt insets object. The listener registered in init sends every
 * insets dispatch to applySystemInsets. That method pads the view, picks a builder for the SDK
 * level, reduces the remaining types by the padding, and clears mask 647 so the child does not
 * apply it again. Below SDK 30, only the IME type is passed on and the display cutout is consumed.
 */
package ua.callatix.pwa.parity

import android.content.Context
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsCompat.Type

internal class InsetSafeWebHost(context: Context, content: View) : FrameLayout(context) {
    init {
        addView(content, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        ViewCompat.setOnApplyWindowInsetsListener(this) { _, windowInsets -> applySystemInsets(windowInsets) }
    }

    internal fun applySystemInsets(windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        // Insets this view absorbs as its own padding.
        val stable = windowInsets.getInsets(647)
        val left = stable.left
        val top = stable.top
        val right = stable.right
        val bottom = stable.bottom
        val padding = left != paddingLeft || top != paddingTop || right != paddingRight || bottom != paddingBottom
        if (padding) setPadding(left, top, right, bottom)
        val consumed = windowInsets.inset(left, top, right, bottom)
        // The builder picks its implementation by SDK level, and starts from the consumed insets.
        val builder = WindowInsetsCompat.Builder(consumed)
        val zero = Insets.NONE
        if (Build.VERSION.SDK_INT >= 30) {
            // Remaining inset types are passed on relative to the padded area.
            listOf(Type.ime(), Type.systemGestures(), Type.mandatorySystemGestures(), Type.tappableElement())
                .forEach { type -> builder.setInsets(type, windowInsets.getInsets(type).childInsets(stable)) }
            builder.setInsets(647, zero)
            builder.setInsetsIgnoringVisibility(647, zero)
            builder.setDisplayCutout(null)
            return builder.build()
        } else {
            val childSystem = windowInsets.getInsets(Type.ime()).childInsets(stable)
            @Suppress("DEPRECATION") builder.setSystemWindowInsets(childSystem)
            @Suppress("DEPRECATION") builder.setStableInsets(zero)
            builder.setDisplayCutout(null)
            return builder.build().consumeDisplayCutout()
        }
    }

    /** Convert absolute inset rects to this view's coordinate space. */
    private fun Insets.childInsets(stable: Insets): Insets =
        Insets.of(
            (left - stable.left).coerceAtLeast(0),
            (top - stable.top).coerceAtLeast(0),
            (right - stable.right).coerceAtLeast(0),
            (bottom - stable.bottom).coerceAtLeast(0),
        )

    override fun onAttachedToWindow() {
        super.onAttachedToWindow(); ViewCompat.requestApplyInsets(this)
    }
}
