/*
 * Hosts one day page, reports horizontal swipes through swipe (true for a leftward swipe), and
 * slides the previous page out while the new one slides in. track sets the down point and the
 * horizontal and cancelled flags, and both onInterceptTouchEvent and onTouchEvent feed it.
 * transitionFrom expects the new page to be child 0 already.
 */
package ua.callatix.widget

import android.animation.ValueAnimator
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import kotlin.math.abs
import kotlin.math.max

class DayGridFrame(context: Context, private val swipe: (Boolean) -> Unit) : FrameLayout(context) {
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var horizontal = false
    private var cancelled = false

    init {
        tag = "day_grid_frame"
        isClickable = true
        clipChildren = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    private fun track(event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x; downY = event.y; horizontal = false; cancelled = false
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = abs(event.x - downX); val dy = abs(event.y - downY)
                if (dy > slop && dy >= dx) {
                    cancelled = true
                    parent?.requestDisallowInterceptTouchEvent(false)
                }
                // Horizontal needs more than twice the slop and 1.5 times the vertical travel. For
                // example, with a slop of 8 px, dx 20 and dy 10 counts.
                if (!cancelled && dx > slop * 2 && dx > dy * 1.5f) horizontal = true
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN -> {
                cancelled = true; horizontal = false
                parent?.requestDisallowInterceptTouchEvent(false)
            }
        }
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        track(event)
        // Once the gesture is horizontal, this frame takes it from the children, so later events
        // reach onTouchEvent.
        return horizontal
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        track(event)
        if (event.actionMasked == MotionEvent.ACTION_UP) {
            val dx = event.x - downX
            val dy = abs(event.y - downY)
            val accepted = !cancelled && horizontal &&
                abs(dx) >= max(slop * 3f, 48f * resources.displayMetrics.density) &&
                abs(dx) > dy * 1.5f
            parent?.requestDisallowInterceptTouchEvent(false)
            horizontal = false
            // Any release that fails the test counts as a tap.
            if (accepted) swipe(dx < 0) else performClick()
        }
        return true
    }

    /**
     * Returns true without calling super, so no click listener is run.
     */
    override fun performClick(): Boolean = true

    fun transitionFrom(old: View?, forward: Boolean) {
        old ?: return
        // With animators off, the old page is never put back, so only the new page stays.
        if (!ValueAnimator.areAnimatorsEnabled()) return
        old.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        old.isEnabled = false
        old.isClickable = false
        val current = getChildAt(0) ?: return
        // Puts the old page under the new one. current was read from index 0 before this insert.
        addView(old, 0, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        post {
            if (!isAttachedToWindow) {
                removeView(old); return@post
            }
            val distance = width.toFloat() * if (forward) 1 else -1
            // Holds the height at the taller page while the pages slide. The end action sets it
            // back to wrap content.
            val final = max(old.height, current.height)
            layoutParams = layoutParams.apply { height = final }
            current.translationX = distance
            old.animate().translationX(-distance).setDuration(260).setInterpolator(DecelerateInterpolator()).start()
            current.animate().translationX(0f).setDuration(260)
                .setInterpolator(DecelerateInterpolator()).withEndAction {
                    // The parent check covers the case where onDetachedFromWindow has already
                    // removed the page.
                    if (old.parent === this) removeView(old)
                    layoutParams = layoutParams.apply { height = ViewGroup.LayoutParams.WRAP_CONTENT }
                }.start()
        }
    }

    override fun onDetachedFromWindow() {
        for (i in 0 until childCount) {
            getChildAt(i).apply {
                // Clears the end actions so none of them runs on a detached frame.
                animate().setListener(null).withEndAction(null).cancel()
                translationX = 0f
            }
        }
        // Leaves only the newest child, dropping any page still animating out, and lets the frame
        // wrap its content again, as the cancelled end action would have.
        if (childCount > 1) layoutParams?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        while (childCount > 1) removeViewAt(0)
        super.onDetachedFromWindow()
    }
}
