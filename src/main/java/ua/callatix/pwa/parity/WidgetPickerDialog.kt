/*
 * Builds a themed dialog that lets the user page through every WidgetChoice preview and confirm
 * one. Previews sit in a ViewFlipper. Arrow buttons, swipes on the stage, arrow keys, taps on the
 * dots and accessibility scroll actions all feed step or select, which run one slide animation at
 * a time and queue further steps. update keeps the add button, the dots and the spoken
 * descriptions in line with the shown child. show must run before the dismiss hooks exist. dispose
 * stops every running animation and turns later callbacks into no-ops once the dialog goes away.
 */
package ua.callatix.pwa.parity

import android.animation.ValueAnimator
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ViewFlipper
import java.util.ArrayDeque
import kotlin.math.abs
import kotlin.math.roundToInt
import ua.callatix.widget.AppDialogPanel
import ua.callatix.widget.LightThemeColors
import ua.callatix.widget.Palette

/**
 * onAdd runs only after a confirmed choice. onClose runs when the dialog is dismissed any other
 * way, except through dismiss(), which detaches that hook.
 */
internal class WidgetPickerDialog(
    private val activity: Activity,
    private val light: Boolean,
    initialKey: String?,
    private val onAdd: (WidgetChoice) -> Unit,
    private val onClose: () -> Unit,
) {
    private val context: ContextThemeWrapper
    private val panel: AppDialogPanel
    private val colors: Palette
    private val flipper: ViewFlipper
    private val add: Button
    private val dots: PagerDots
    private var dialog: AlertDialog? = null
    /**
     * Set just before the dialog closes on confirmation, so the dismiss listener skips onClose and
     * the add button stays disabled.
     */
    private var accepted = false
    /**
     * True while a slide animation runs. Steps that arrive meanwhile go into queue instead of
     * starting a second animation.
     */
    private var busy = false
    private val queue = ArrayDeque<Int>()
    /**
     * Last slide direction (-1 or 1), passed to the dots so a wrap-around move travels the same
     * way the previews did.
     */
    private var lastDirection = 0
    private var dim: ValueAnimator? = null
    private var disposed = false
    /**
     * Bumped on every animated select and on dispose. A finished animation whose captured
     * generation no longer matches does nothing.
     */
    private var motionGeneration = 0
    /**
     * Relies on every flipper child being a Preview whose tag is its WidgetChoice.
     */
    val selected: WidgetChoice get() = flipper.currentView.tag as WidgetChoice
    /**
     * Confirming is allowed only when no animation runs and no queued steps are waiting.
     */
    val settled: Boolean get() = !busy && queue.isEmpty()

    init {
        // Forces the dialog style and the night-mode bit of uiMode to follow light, whatever the
        // activity's own mode is. The night bits are cleared first, then the chosen one is ORed
        // in.
        val themed = ContextThemeWrapper(
            activity,
            if (light) AppResourceIds.style.CallatixDialogLight else AppResourceIds.style.CallatixDialog,
        )
        val overridden = Configuration(activity.resources.configuration)
        overridden.uiMode =
            overridden.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv() or
                if (light) Configuration.UI_MODE_NIGHT_NO else Configuration.UI_MODE_NIGHT_YES
        themed.applyOverrideConfiguration(overridden)
        context = themed
        panel = AppDialogPanel(themed, "Обери свій стиль", prefix = "widget_picker")
        colors = panel.colors
        flipper = ViewFlipper(themed).apply { tag = "widget_picker_previews"; setAutoStart(false) }
        add = panel.button("Додати віджет", "widget_picker_add").apply {
            gravity = Gravity.CENTER
            isSingleLine = false
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
        }
        if (light) {
            // StateListDrawable uses the first state that matches, so the disabled entry must
            // precede pressed and the empty default must come last.
            add.background = StateListDrawable().apply {
                addState(
                    intArrayOf(-android.R.attr.state_enabled),
                    panel.rounded(LightThemeColors.DISABLED_FILL, 16),
                )
                addState(
                    intArrayOf(android.R.attr.state_pressed),
                    panel.rounded(LightThemeColors.PRIMARY_PRESSED, 16),
                )
                addState(intArrayOf(), panel.rounded(LightThemeColors.PRIMARY, 16))
            }
            add.setTextColor(
                ColorStateList(
                    arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
                    intArrayOf(LightThemeColors.DISABLED_INK, LightThemeColors.PRIMARY_INK),
                ),
            )
        } else {
            add.background = panel.rounded(colors.accent, 16)
            add.setTextColor(colors.background)
        }
        dots = PagerDots(themed)
        // The panel's stock header is replaced by a row holding the heading and a 48dp close
        // button.
        panel.header.removeAllViews()
        panel.heading.apply { isSingleLine = true; ellipsize = TextUtils.TruncateAt.END }
        val close = icon(AppResourceIds.drawable.ic_family_close_line, "Закрити", "widget_picker_close") {
            dialog?.dismiss()
        }
        val title = LinearLayout(themed).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(panel.heading, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                marginEnd = dp(12)
            })
            addView(close, LinearLayout.LayoutParams(dp(48), dp(48)))
        }
        panel.header.setPadding(dp(20), dp(12), dp(12), dp(6))
        panel.header.addView(title, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // The flipper is inset by 48dp on both sides, which leaves room for the overlaid previous
        // and next buttons.
        val stage = SwipeStage(themed).apply {
            tag = "widget_picker_stage"
            background = panel.rounded(colors.background, 22).also { it.setStroke(dp(1), colors.track) }
            addView(
                flipper,
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply { setMargins(dp(48), dp(16), dp(48), dp(16)) },
            )
            val previous = icon(
                AppResourceIds.drawable.ic_family_chevron_left_line,
                "Попередній віджет",
                "widget_picker_previous",
            ) { step(-1) }.apply { background = null }
            addView(previous, FrameLayout.LayoutParams(dp(48), dp(48), Gravity.START or Gravity.CENTER_VERTICAL))
            val next = icon(
                AppResourceIds.drawable.ic_family_chevron_right_line,
                "Наступний віджет",
                "widget_picker_next",
            ) { step(1) }.apply { background = null }
            addView(next, FrameLayout.LayoutParams(dp(48), dp(48), Gravity.END or Gravity.CENTER_VERTICAL))
        }
        WidgetChoice.entries.forEach { choice ->
            flipper.addView(Preview(themed, choice), FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        val layout = object : LinearLayout(themed) {
            init {
                orientation = VERTICAL
                addView(
                    stage,
                    LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(280)).apply { setMargins(dp(20), dp(10), dp(20), 0) },
                )
                addView(dots, LayoutParams(dp(144), dp(48)).apply { gravity = Gravity.CENTER_HORIZONTAL })
            }

            // Sizes the stage before measuring. It aims for 40% of the screen height, capped at
            // 320dp and at the available height minus 58dp (the 48dp dots row plus the 10dp top
            // margin). For example, at density 3 on a 2000px screen with 1200px available:
            // preferred 800, cap min(960, 1026) = 960, so the stage gets 800px.
            override fun onMeasure(widthSpec: Int, heightSpec: Int) {
                val available = when (View.MeasureSpec.getMode(heightSpec)) {
                    View.MeasureSpec.UNSPECIFIED -> resources.displayMetrics.heightPixels
                    else -> View.MeasureSpec.getSize(heightSpec)
                }
                val preferred = (resources.displayMetrics.heightPixels * 0.40f).roundToInt()
                val cap = minOf(dp(320), (available - dp(58)).coerceAtLeast(0))
                stage.layoutParams.height = minOf(preferred, cap)
                super.onMeasure(widthSpec, heightSpec)
            }
        }
        panel.footer(listOf(add))
        panel.setBody(layout, scroll = false)
        panel.body.setPadding(0, 0, 0, 0)
        // A null or unknown key falls back to COMPACT.
        val initial = WidgetChoice.find(initialKey) ?: WidgetChoice.COMPACT
        flipper.displayedChild = initial.ordinal
        // Runs once so the button, the dots and the descriptions match the initial child before
        // the first frame.
        update()
        add.setOnClickListener {
            // Ignores taps during animation, after a previous confirmation, or after dispose, so
            // onAdd fires at most once.
            if (!settled || accepted || disposed) return@setOnClickListener
            val choice = selected
            accepted = true
            add.isEnabled = false
            // dismiss fires the dismiss listener, which disposes. accepted is already true, so
            // onClose is skipped, and onAdd follows.
            dialog?.dismiss()
            onAdd(choice)
        }
        stage.isFocusable = true
        // Only key-down events for the left and right D-pad keys are consumed. Left steps back and
        // right forward, and all other keys pass through.
        stage.setOnKeyListener { _, key, event ->
            if (event.action != KeyEvent.ACTION_DOWN || !listOf(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT).contains(key)) return@setOnKeyListener false
            step(if (key == KeyEvent.KEYCODE_DPAD_LEFT) -1 else 1)
            true
        }
    }

    private fun dp(value: Int) = panel.dp(value)

    /**
     * Cancels the dim fade, the dots motion, the content entrance and the flipper animation. It
     * drops queued steps and raises motionGeneration, so a late animation end cannot start another
     * step.
     */
    private fun dispose() {
        disposed = true
        motionGeneration += 1
        queue.clear()
        dim?.cancel()
        dots.stop()
        panel.content.animate().cancel()
        flipper.inAnimation?.setAnimationListener(null)
        flipper.clearAnimation()
    }

    /**
     * Builds a 48dp-target icon button tinted with the accent colour, with a rounded background
     * that the arrow buttons later remove.
     */
    private fun icon(resource: Int, label: String, tag: String, action: () -> Unit) =
        ImageButton(context).apply {
            this.tag = tag
            contentDescription = label
            setImageResource(resource)
            setColorFilter(colors.accent)
            background = panel.rounded(colors.background, 12)
            setPadding(dp(12), dp(12), dp(12), dp(12))
            setOnClickListener { action() }
        }

    /**
     * While busy, up to 12 steps are buffered and extra ones are dropped. Otherwise the ordinal
     * plus delta, which may be -1 or past the end, is resolved through WidgetChoice.at.
     */
    private fun step(delta: Int) {
        if (disposed) return
        if (busy) {
            if (queue.size < 12) queue += delta
            return
        }
        select(WidgetChoice.at(selected.ordinal + delta).ordinal, delta)
    }

    /**
     * Horizontal slide in parent-width units. With direction 1, the outgoing preview moves from 0
     * to -1 and the incoming one from 1 to 0, so forward enters from the right.
     */
    private fun motion(from: Float, to: Float) =
        TranslateAnimation(
            Animation.RELATIVE_TO_PARENT, from,
            Animation.RELATIVE_TO_PARENT, to,
            Animation.RELATIVE_TO_PARENT, 0f,
            Animation.RELATIVE_TO_PARENT, 0f,
        ).apply {
            duration = 260
            interpolator = DecelerateInterpolator()
        }

    /**
     * Returns early when the target is already shown. With system animations off, the child is
     * swapped at once and busy is never set.
     */
    private fun select(target: Int, direction: Int) {
        if (disposed || target == flipper.displayedChild) return
        lastDirection = direction
        if (!ValueAnimator.areAnimatorsEnabled()) {
            flipper.inAnimation = null
            flipper.outAnimation = null
            flipper.displayedChild = target
            update()
            return
        }
        busy = true
        add.isEnabled = false
        val generation = ++motionGeneration
        // Both animations must be assigned before displayedChild changes, because the flipper
        // applies them during that switch.
        flipper.outAnimation = motion(0f, -direction.toFloat())
        val incoming = motion(direction.toFloat(), 0f)
        incoming.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) = Unit
            override fun onAnimationRepeat(animation: Animation) = Unit
            override fun onAnimationEnd(animation: Animation) {
                // After a stale or disposed end, it returns. Otherwise it clears busy and replays
                // one queued step, which starts the next slide, or refreshes the UI if the queue
                // is empty.
                if (disposed || generation != motionGeneration) return
                busy = false
                if (queue.isNotEmpty()) step(queue.removeFirst()) else update()
            }
        })
        flipper.inAnimation = incoming
        flipper.displayedChild = target
        // At this point busy is true, so update disables the add button for the duration of the
        // slide.
        update()
    }

    private fun update() {
        val choice = selected
        // Enabled only when settled and not yet accepted, so the button is disabled throughout any
        // animation.
        add.isEnabled = settled && !accepted
        add.contentDescription = "Додати віджет: ${choice.title}, ${choice.cells}"
        dots.select(choice.ordinal, lastDirection)
        flipper.contentDescription =
            "${choice.title}, ${choice.tier.label}, ${choice.cells}, " +
                "${choice.ordinal + 1} із ${WidgetChoice.entries.size}"
        // Polite live region lets accessibility services announce the new flipper description
        // after each change.
        flipper.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    }

    /**
     * The listener is removed first, so this programmatic close neither calls onClose nor disposes
     * twice.
     */
    fun dismiss() {
        dialog?.setOnDismissListener(null)
        dispose()
        dialog?.dismiss()
    }

    /**
     * Saves only the current choice's key. Queued steps and animation state are not kept.
     */
    fun save(out: Bundle) {
        out.putString("widget-picker-choice", selected.key)
    }

    fun show(): AlertDialog {
        val shown = panel.show()
        dialog = shown
        shown.window?.run {
            // Turns off the window's own animation, because the content fade and dim ramp below
            // replace it. The width is 480dp or the screen width minus 24dp, whichever is smaller.
            setWindowAnimations(0)
            setLayout(
                minOf(
                    dp(480),
                    activity.resources.displayMetrics.widthPixels - dp(24),
                ),
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
        }
        shown.setCanceledOnTouchOutside(true)
        // Every close path disposes first. onClose runs only when no choice was accepted.
        shown.setOnDismissListener {
            dispose()
            if (!accepted) onClose()
        }
        if (ValueAnimator.areAnimatorsEnabled()) {
            panel.content.alpha = 0f
            panel.content.translationY = dp(12).toFloat()
            shown.window?.setDimAmount(0f)
            panel.content.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(260)
                .setInterpolator(DecelerateInterpolator())
                .start()
            // Ramps the dim behind the window from 0 to 0.6 over the same 260ms as the content
            // fade-in.
            dim = ValueAnimator.ofFloat(0f, 0.6f).apply {
                duration = 260
                interpolator = DecelerateInterpolator()
                addUpdateListener { shown.window?.setDimAmount(it.animatedValue as Float) }
                start()
            }
        } else {
            shown.window?.setDimAmount(0.6f)
        }
        return shown
    }

    inner class SwipeStage(context: Context) : FrameLayout(context) {
        private var downX = 0f
        private var downY = 0f

        override fun performClick(): Boolean {
            super.performClick()
            return true
        }

        /**
         * ACTION_DOWN is consumed so the following UP arrives here. A swipe counts only past three
         * times the touch slop and when it is more horizontal than vertical. A leftward drag (dx <
         * 0) goes forward, and anything shorter is treated as a click.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.x
                    downY = event.y
                }
                MotionEvent.ACTION_UP -> {
                    val dx = event.x - downX
                    val dy = event.y - downY
                    if (abs(dx) > ViewConfiguration.get(context).scaledTouchSlop * 3 && abs(dx) > abs(dy)) {
                        step(if (dx < 0) 1 else -1)
                    } else performClick()
                }
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_CANCEL -> Unit
                else -> return super.onTouchEvent(event)
            }
            return true
        }
    }

    /**
     * Six-dot indicator whose highlight moves between positions. from and to are positions in dot
     * units, and progress runs from 0 to 1 along the move.
     */
    inner class PagerDots(context: Context) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private var from = 0f
        private var to = 0f
        private var progress = 1f
        private var target = -1
        private var motion: ValueAnimator? = null

        init {
            tag = "widget_picker_dots"
            isClickable = true
            isFocusable = true
            contentDescription = "Вибір віджета"
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            // Assumes exactly six cells. The dot centres sit at (i + 0.5) cells.
            val cell = width / 6f
            val y = height / 2f
            val radius = dp(3).toFloat()
            paint.color = colors.track
            repeat(6) { canvas.drawCircle(cell * (it + 0.5f), y, radius, paint) }
            // For neighbouring dots the head reaches the target in the first half of progress and
            // the tail follows in the second half, so the bar stretches and then shrinks. At 0.25
            // from 2 to 3, head = 2.5 and tail = 2. At 0.75, head = 3 and tail = 2.5. Longer moves
            // slide at constant length.
            val adjacent = abs(to - from) <= 1.01f
            val head = from + (to - from) * if (adjacent) minOf(1f, progress * 2) else progress
            val tail = from + (to - from) * if (adjacent) (progress * 2 - 1).coerceAtLeast(0f) else progress
            paint.color = colors.accent
            // The bar is drawn again six cells to each side, so when from or to is -1 or 6 during
            // a wrap, the part off one edge shows on the other.
            listOf(-6f, 0f, 6f).forEach { phase ->
                val left = cell * (minOf(head, tail) + 0.5f + phase) - dp(8)
                val right = cell * (maxOf(head, tail) + 0.5f + phase) + dp(8)
                canvas.drawRoundRect(left, y - radius, right, y + radius, radius, radius, paint)
            }
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            if (event.actionMasked == MotionEvent.ACTION_UP) {
                // Maps the tap x to a cell index clamped to 0..5. Taps during an animation are
                // ignored rather than queued, and the direction is forward when the target is not
                // below the current ordinal.
                val target = (event.x / (width / 6f)).toInt().coerceIn(0, 5)
                if (!busy) this@WidgetPickerDialog.select(target, if (target >= selected.ordinal) 1 else -1)
                performClick()
                return true
            }
            // Returning true for everything but CANCEL keeps the gesture so the UP event is
            // delivered.
            return event.actionMasked != MotionEvent.ACTION_CANCEL
        }

        override fun performClick(): Boolean {
            super.performClick()
            return true
        }

        override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
            super.onInitializeAccessibilityNodeInfo(info)
            // Reported as an integer SeekBar from 0 to 5 at the current target. Before the first
            // select, target is -1, so 0 is reported.
            info.className = "android.widget.SeekBar"
            info.rangeInfo = AccessibilityNodeInfo.RangeInfo.obtain(
                AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_INT,
                0f,
                5f,
                target.coerceAtLeast(0).toFloat(),
            )
            info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD)
            info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD)
        }

        override fun performAccessibilityAction(action: Int, arguments: Bundle?): Boolean {
            when (action) {
                // Scroll actions go through step, so they obey the same busy queue as the arrows.
                AccessibilityNodeInfo.ACTION_SCROLL_FORWARD -> step(1)
                AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD -> step(-1)
                else -> return super.performAccessibilityAction(action, arguments)
            }
            return true
        }

        fun select(position: Int, direction: Int) {
            // The description updates even when the position is unchanged, so the announced text
            // stays current.
            contentDescription = "${WidgetChoice.at(position).title}, ${position + 1} із ${WidgetChoice.entries.size}"
            if (position == target) return
            val current = from + (to - from) * progress
            motion?.cancel()
            // Starts from the bar's present position folded into 0..6. A finished wrap at 6
            // becomes 0, and -1 becomes 5.
            from = ((current % 6f) + 6f) % 6f
            to = position.toFloat()
            // A forward move from the last dot to the first aims at 6, and a backward move from
            // the first to the last aims at -1. The bar travels off the edge in the slide's
            // direction while its wrapped copy enters from the other side.
            if (target == 5 && position == 0 && direction > 0) to = 6f
            if (target == 0 && position == 5 && direction < 0) to = -1f
            val previous = target
            target = position
            // The first call (previous -1), or any call with animations off, jumps straight to the
            // position without animating.
            if (previous < 0 || !ValueAnimator.areAnimatorsEnabled()) {
                from = position.toFloat()
                to = from
                progress = 1f
                invalidate()
            } else {
                progress = 0f
                motion = ValueAnimator.ofFloat(0f, 1f).apply {
                    duration = 260
                    interpolator = DecelerateInterpolator()
                    addUpdateListener {
                        progress = it.animatedValue as Float
                        invalidate()
                    }
                    start()
                }
            }
        }

        fun stop() {
            motion?.cancel()
        }
    }

    inner class Preview(context: Context, val choice: WidgetChoice) : View(context) {
        /**
         * Decoded once per preview and reused on every draw.
         */
        private val bitmap = BitmapFactory.decodeResource(resources, choice.preview)
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        internal val visibleBounds = RectF()
        internal val tierBounds = RectF()

        init {
            tag = choice
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }

        /**
         * Crops the source to visibleWidth and the rows from visibleTop to sourceHeight, then
         * scales by the smallest of fit-width, fit-height and previewWidthDp. For example, a
         * 400x200 crop in a 600x300 view at density 2 with previewWidthDp 150 gives scales 1.5,
         * 1.5 and 0.75, so it draws 300x150 centred at (150,75) to (450,225).
         */
        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val density = resources.displayMetrics.density
            paint.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            paint.textSize = 10 * resources.displayMetrics.scaledDensity
            val metrics = paint.fontMetrics
            val badgeHeight = maxOf(18 * density, metrics.descent - metrics.ascent + 6 * density)
            val badgeWidth = paint.measureText(choice.tier.label) + 12 * density
            val cropped = Rect(0, choice.visibleTop, choice.visibleWidth, choice.sourceHeight)
            val scale = minOf(
                width.toFloat() / cropped.width(),
                height.toFloat() / cropped.height(),
                choice.previewWidthDp * density / cropped.width(),
            )
            val drawnWidth = cropped.width() * scale
            val drawnHeight = cropped.height() * scale
            visibleBounds.set(
                (width - drawnWidth) / 2f,
                (height - drawnHeight) / 2f,
                (width + drawnWidth) / 2f,
                (height + drawnHeight) / 2f,
            )
            canvas.drawBitmap(bitmap, cropped, visibleBounds, paint)
            // The tier badge overhangs the image's right edge by 6dp, clamped to the view. It is
            // raised by its full height for COMPACT and by half otherwise, never above 0, and its
            // left edge is clamped to 0.
            val right = minOf(width.toFloat(), visibleBounds.right + 6 * density)
            val top = maxOf(
                0f,
                visibleBounds.top - badgeHeight * if (choice == WidgetChoice.COMPACT) 1f else 0.5f,
            )
            tierBounds.set(right - badgeWidth, top, right, top + badgeHeight)
            tierBounds.left = tierBounds.left.coerceAtLeast(0f)
            paint.color = colors.surface
            canvas.drawRoundRect(tierBounds, 7 * density, 7 * density, paint)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = density
            paint.color = colors.track
            canvas.drawRoundRect(tierBounds, 7 * density, 7 * density, paint)
            paint.style = Paint.Style.FILL
            paint.color = colors.accent
            // Subtracting the average of ascent and descent from the badge centre places the
            // text's visual middle on that centre.
            canvas.drawText(
                choice.tier.label,
                tierBounds.centerX() - paint.measureText(choice.tier.label) / 2f,
                tierBounds.centerY() - (metrics.ascent + metrics.descent) / 2f,
                paint,
            )
        }
    }
}
