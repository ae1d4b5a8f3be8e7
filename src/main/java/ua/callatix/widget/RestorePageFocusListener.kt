/*
 * One-shot layout listener that waits for the next layout change of the view it is attached to. It
 * then schedules MainActivity.restorePageFocusRestore with its stored arguments.
 */
package ua.callatix.widget

import android.view.View
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

internal class RestorePageFocusListener(
    private val restored: Ref.BooleanRef,
    private val activity: MainActivity,
    private val token: Int,
    private val content: LinearLayout,
    private val focus: MainActivity.PageFocus,
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int,
    ) {
        // Removing itself first makes the listener fire only once, and posting defers the restore
        // until after the current layout pass.
        view.removeOnLayoutChangeListener(this)
        view.post {
            MainActivity.restorePageFocusRestore(restored, activity, token, content, focus)
        }
    }
}
