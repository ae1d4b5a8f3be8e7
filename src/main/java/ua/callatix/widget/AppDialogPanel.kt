/*
 * Builds the view tree for a themed dialog with a title header, a replaceable body and an optional
 * button footer, then shows it through AppDialogs. The constructor assembles header, body and
 * actions inside content. The custom onMeasure of content sizes the header and footer first and
 * gives the body whatever height is left. Callers fill the panel with setBody and footer, using
 * button, text and input to make matching views, and then call show. For the prefix
 * "address_picker", measuring can switch the whole panel to a compact layout through
 * fitSearchViewport, and compactSearch records which layout is currently applied.
 */
package ua.callatix.widget

import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.ViewCompat
import kotlin.math.roundToInt

/**
 * prefix is only used to build the tags of the header views and the action row, and in onMeasure
 * to recognise the address picker; setBody derives its scroll tag from it through the heading tag.
 */
internal class AppDialogPanel(
    context: Context,
    title: String,
    subtitle: String = "",
    prefix: String = "app_dialog",
) {
    val context = context
    /**
     * Colors are read once at construction, and views made later by button, text and input use the
     * same values.
     */
    val colors = Palette.app(context)
    val header = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(
            dp(20),
            dp(20),
            dp(20),
            dp(16),
        )
    }
    val heading = TextView(context).apply {
        text = title
        textSize = 18f
        setTextColor(colors.ink)
        tag = "${prefix}_title"
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        ViewCompat.setAccessibilityHeading(this, true)
    }
    /**
     * The subtitle stays on one line with an ellipsis, and the tooltip always holds the full text
     * so it is still reachable when cut off.
     */
    val detail = TextView(context).apply {
        text = subtitle
        textSize = 14f
        setTextColor(colors.ink)
        tag = "${prefix}_context"
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        setHorizontallyScrolling(false)
        tooltipText = subtitle
    }
    val divider = View(context).apply {
        tag = "${prefix}_divider"
        setBackgroundColor(colors.track)
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    val body = FrameLayout(context).apply {
        setPadding(
            dp(20),
            0,
            dp(20),
            0,
        )
    }
    /**
     * The footer starts hidden. footer makes it visible only when given at least one button, and
     * onMeasure, measureChrome and setBody all check this GONE state to leave the footer out.
     */
    val actions = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        isBaselineAligned = false
        tag = "${prefix}_actions"
        setPadding(
            dp(20),
            dp(8),
            dp(20),
            dp(20),
        )
        visibility = View.GONE
    }
    /**
     * Assigned in init as an anonymous LinearLayout subclass; this is the view handed to the
     * dialog.
     */
    val content: LinearLayout
    /**
     * Records which sizing fitSearchViewport last applied. It starts false, matching the regular
     * sizes set above, so a call asking for the current mode does nothing.
     */
    private var compactSearch = false
    /** The footer's own orientation and button layout params, which the regular sizes restore. */
    private var footerOrientation = LinearLayout.VERTICAL
    private val footerParams = mutableListOf<LinearLayout.LayoutParams>()

    init {
        header.addView(
            heading,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
        )
        // The subtitle view joins the header only when there is text, so an empty subtitle leaves
        // no extra gap.
        if (subtitle.isNotEmpty()) {
            header.addView(
                detail,
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    topMargin = dp(4)
                },
            )
        }
        // The divider gets LinearLayout.LayoutParams here, and fitSearchViewport later casts to
        // that type to change its top margin.
        header.addView(
            divider,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)).apply {
                topMargin = dp(14)
            },
        )
        // LinearLayout still places the three children from top to bottom using the heights
        // measured below; only measuring is replaced, so a tall body cannot push the header or
        // footer out of the available height.
        content = object : LinearLayout(context) {
            init {
                orientation = VERTICAL
                tag = "callatix_dialog_panel"
                background = rounded(colors.surface, 24)
            }

            // Measures the header with the full available height as an upper bound, then measures
            // a visible footer with what the header left, floored at zero; e.g. 1700 px available
            // and a 300 px header leave the footer at most 1400 px.
            private fun measureChrome(
                panel: AppDialogPanel,
                width: Int,
                height: Int,
            ) {
                panel.header.measure(width, View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST))
                if (panel.actions.visibility != GONE) {
                    panel.actions.measure(
                        width,
                        View.MeasureSpec.makeMeasureSpec(
                            (height - panel.header.measuredHeight).coerceAtLeast(0),
                            View.MeasureSpec.AT_MOST,
                        ),
                    )
                }
            }

            override fun onMeasure(
                widthMeasureSpec: Int,
                heightMeasureSpec: Int,
            ) {
                val preferredWidth = View.MeasureSpec.getSize(widthMeasureSpec)
                // When the parent sets no height limit, 85% of the display height is used; e.g. a
                // 2000 px display gives 1700 px.
                val availableHeight = if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED) {
                    (resources.displayMetrics.heightPixels * 0.85f).roundToInt()
                } else {
                    View.MeasureSpec.getSize(heightMeasureSpec)
                }
                val constrainedWidth = View.MeasureSpec.makeMeasureSpec(preferredWidth, View.MeasureSpec.EXACTLY)
                // Every pass starts from the regular layout, so a panel that went compact returns
                // to regular sizes when more space arrives. For other prefixes compactSearch is
                // already false, so this returns at once.
                fitSearchViewport(compact = false)
                measureChrome(this@AppDialogPanel, constrainedWidth, availableHeight)
                // The address picker switches to compact chrome when the search area would be squeezed.
                if (prefix == "address_picker") {
                    val remainingPreferredBody = availableHeight -
                        header.measuredHeight -
                        if (actions.visibility == GONE) 0 else actions.measuredHeight
                    // At density 2 the thresholds are 720 px of total height or 288 px left for
                    // the body; e.g. 1700 px available with a 300 px header and a 200 px footer
                    // leaves 1200 px, so the regular layout stays. After a switch, header and
                    // footer are measured again because their text and padding shrank.
                    if (availableHeight < dp(360) || remainingPreferredBody < dp(144)) {
                        fitSearchViewport(compact = true)
                        measureChrome(this@AppDialogPanel, constrainedWidth, availableHeight)
                    }
                }
                // The body gets at most what the header and footer leave, never below zero, so
                // with a tall footer the body can measure to zero height while the header and
                // footer keep their own heights.
                val bodyBudget = (availableHeight - header.measuredHeight)
                    .coerceAtLeast(0)
                val actionHeight = if (actions.visibility == GONE) 0 else actions.measuredHeight
                body.measure(
                    constrainedWidth,
                    View.MeasureSpec.makeMeasureSpec(
                        (bodyBudget - actionHeight).coerceAtLeast(0),
                        View.MeasureSpec.AT_MOST,
                    ),
                )
                // resolveSize reconciles the summed height with the parent's spec, so an EXACTLY
                // or AT_MOST limit from the parent still bounds the reported size.
                setMeasuredDimension(
                    resolveSize(preferredWidth, widthMeasureSpec),
                    resolveSize(
                        header.measuredHeight + body.measuredHeight + actionHeight,
                        heightMeasureSpec,
                    ),
                )
            }
        }
        content.addView(
            header,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
        )
        content.addView(
            body,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
        )
        content.addView(
            actions,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
        )
        // Lets accessibility services announce the panel by its title when it appears.
        ViewCompat.setAccessibilityPaneTitle(content, title)
    }

    /**
     * Switches the header text, padding and divider margin, every EditText inside the body, and
     * the footer buttons between regular and compact sizes. In compact mode the buttons sit side
     * by side with equal weights, replacing whatever layout params footer gave them.
     */
    private fun fitSearchViewport(compact: Boolean) {
        // onMeasure calls this on every pass, so views are restyled only when the mode actually
        // changes.
        if (compactSearch == compact) return
        compactSearch = compact
        // Compact sizes are given in pixels, regular ones in scaled pixels.
        val unit = if (compact) TypedValue.COMPLEX_UNIT_PX else
            TypedValue.COMPLEX_UNIT_SP
        heading.setTextSize(unit, if (compact) dp(16).toFloat() else 18f)
        detail.setTextSize(unit, if (compact) dp(12).toFloat() else 14f)
        header.setPadding(
            dp(20),
            dp(if (compact) 12 else 20),
            dp(20),
            dp(if (compact) 8 else 16),
        )
        (divider.layoutParams as LinearLayout.LayoutParams).topMargin =
            dp(if (compact) 8 else 14)
        // Walks the body recursively so inputs nested inside the ScrollView from setBody, or
        // inside other groups, are resized too.
        fun fitInputs(view: View) {
            if (view is EditText) {
                view.setTextSize(unit, if (compact) dp(16).toFloat() else 16f)
                view.setPadding(
                    dp(12),
                    dp(if (compact) 8 else 12),
                    dp(12),
                    dp(if (compact) 8 else 12),
                )
            }
            if (view is ViewGroup) {
                for (index in 0 until view.childCount) {
                    fitInputs(view.getChildAt(index))
                }
            }
        }
        fitInputs(body)
        actions.orientation = if (compact) LinearLayout.HORIZONTAL else footerOrientation
        actions.setPadding(
            dp(20),
            dp(8),
            dp(20),
            dp(if (compact) 12 else 20),
        )
        // Every footer child is cast to Button, which holds because footer adds only Button
        // instances.
        for (index in 0 until actions.childCount) {
            val button = actions.getChildAt(index) as Button
            button.setTextSize(unit, if (compact) dp(14).toFloat() else 15f)
            // Compact mode gives each button width 0 with weight 1 so the row is shared equally,
            // with the gap as a start margin; regular mode gives back the params footer chose.
            button.layoutParams = footerParams.getOrNull(index)?.takeUnless { compact } ?: LinearLayout.LayoutParams(
                if (compact) 0 else ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                if (compact) 1f else 0f,
            ).apply {
                if (index > 0) {
                    val gap = dp(8)
                    if (compact) marginStart = gap else topMargin = gap
                }
            }
        }
    }

    /**
     * Builds the dialog with content as its view, shows it, applies AppDialogs.style to the shown
     * dialog, and lets the window resize for the soft keyboard, so a reduced height reaches
     * onMeasure and can trigger the compact layout.
     */
    fun show(): AlertDialog {
        val dialog = AppDialogs.builder(context)
            .setView(content)
            .create()
        dialog.show()
        AppDialogs.style(dialog)
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        return dialog
    }

    /**
     * Replaces the body content and wraps it in a ScrollView unless scroll is false. A view passed
     * with scroll false must handle its own overflow, because onMeasure caps the body height.
     */
    fun setBody(
        view: View,
        scroll: Boolean = true,
    ) {
        body.removeAllViews()
        val replacement = if (scroll) {
            ScrollView(context).apply {
                isFillViewport = false
                addView(view)
                // The tag is derived from the heading tag, so the prefix "app_dialog" gives
                // "app_dialog_body".
                tag = heading.tag.toString().removeSuffix("_title") + "_body"
            }
        } else {
            view
        }
        body.addView(replacement, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Adds bottom padding only when there is no footer. footer also resets this padding, so
        // calling setBody and footer in either order gives the same result.
        if (actions.visibility == View.GONE) {
            body.setPadding(
                dp(20),
                0,
                dp(20),
                dp(20),
            )
        }
    }

    /**
     * Replaces the footer buttons. An empty list hides the footer and moves the bottom padding to
     * the body instead.
     */
    fun footer(buttons: List<Button>, horizontal: Boolean = false, proportional: Boolean = false) {
        actions.removeAllViews()
        actions.visibility = if (buttons.isEmpty()) View.GONE else View.VISIBLE
        actions.orientation = if (horizontal) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
        footerOrientation = actions.orientation
        footerParams.clear()
        body.setPadding(dp(20), 0, dp(20), if (buttons.isEmpty()) dp(20) else 0)
        buttons.forEachIndexed { index, button ->
            if (proportional) {
                // Proportional buttons may shrink their text from 15 sp down to 12 sp in 1 sp
                // steps to fit the width they get.
                button.setAutoSizeTextTypeUniformWithConfiguration(12, 15, 1, TypedValue.COMPLEX_UNIT_SP)
            }
            // This value becomes the LinearLayout weight. In proportional horizontal rows, each
            // button's share follows its label's text width plus padding, e.g. 100 px and 300 px
            // give a quarter and three quarters of the row. Plain horizontal rows weight every
            // button 1, and vertical buttons fill the width with no weight.
            val width = if (horizontal) {
                if (proportional) {
                    button.paint.measureText(button.text.toString()) +
                        button.paddingLeft + button.paddingRight
                } else {
                    1f
                }
            } else {
                0f
            }
            actions.addView(
                button,
                LinearLayout.LayoutParams(
                    if (horizontal) 0 else ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    width,
                ).apply {
                    if (index > 0) {
                        val gap = dp(8)
                        if (horizontal) marginStart = gap else topMargin = gap
                    }
                }.also(footerParams::add),
            )
        }
    }

    /**
     * Makes a single-line button whose fill and text color depend on the light appearance and on
     * cancel and selected; cancel wins over selected when both are set.
     */
    fun button(label: String, tagValue: String, cancel: Boolean = false, selected: Boolean = false, truncate: Boolean = false): Button {
        val light = AppAppearance.light(context)
        return Button(context).apply {
            text = label
            tag = tagValue
            isAllCaps = false
            textSize = 15f
            typeface = Typeface.create("sans-serif", Typeface.NORMAL)
            minWidth = 0
            minimumWidth = 0
            minHeight = dp(48)
            minimumHeight = dp(48)
            setPadding(dp(12), dp(10), dp(12), dp(10))
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            isSingleLine = true
            ellipsize = if (truncate) TextUtils.TruncateAt.END else null
            setHorizontallyScrolling(false)
            isSelected = selected
            background = rounded(
                when {
                    light && cancel -> LightThemeColors.DANGER_SOFT
                    light && selected -> LightThemeColors.SELECTED
                    light -> LightThemeColors.BUTTON
                    cancel -> Color.rgb(59, 44, 41)
                    selected -> colors.track
                    else -> colors.background
                },
            )
            setTextColor(
                when {
                    light && cancel -> LightThemeColors.DANGER_INK
                    light && selected -> LightThemeColors.SELECTED_INK
                    light -> LightThemeColors.BUTTON_INK
                    cancel -> Color.rgb(224, 170, 160)
                    selected -> colors.ink
                    else -> colors.accent
                },
            )
            // Light buttons swap the plain fill for a StateListDrawable, which uses the first
            // state that matches. The disabled entry therefore comes first and the empty default
            // set, which matches anything, comes last; pressed feedback is added only for plain
            // buttons.
            if (light) {
                val normal = background
                val stateful = StateListDrawable()
                stateful.addState(
                    intArrayOf(-android.R.attr.state_enabled),
                    rounded(LightThemeColors.DISABLED_FILL),
                )
                if (!cancel && !selected) {
                    stateful.addState(
                        intArrayOf(android.R.attr.state_pressed),
                        rounded(LightThemeColors.BUTTON_PRESSED),
                    )
                }
                stateful.addState(intArrayOf(), normal)
                background = stateful
                val states = arrayOf(
                    intArrayOf(-android.R.attr.state_enabled),
                    intArrayOf(),
                )
                // Disabled text uses DISABLED_INK, and every other state keeps the color chosen
                // above.
                setTextColor(
                    ColorStateList(
                        states,
                        intArrayOf(
                            LightThemeColors.DISABLED_INK,
                            when {
                                cancel -> LightThemeColors.DANGER_INK
                                selected -> LightThemeColors.SELECTED_INK
                                else -> LightThemeColors.BUTTON_INK
                            },
                        ),
                    ),
                )
            }
            // Removing the animator and zeroing elevation keeps buttons flat, without a raised or
            // pressed shadow from the theme.
            stateListAnimator = null
            elevation = 0f
            translationZ = 0f
            // When truncate is set, the tooltip keeps the full label reachable after the ellipsis
            // cuts it.
            if (truncate) tooltipText = label
        }
    }

    fun text(value: String, tagValue: String? = null): TextView = TextView(context).apply {
        text = value
        textSize = 14f
        setTextColor(colors.ink)
        tag = tagValue
    }

    /**
     * Makes a single-line text field whose hint doubles as its content description, with a
     * bordered rounded fill chosen by appearance.
     */
    fun input(hintValue: String, tagValue: String): EditText = EditText(context).apply {
        hint = hintValue
        tag = tagValue
        contentDescription = hintValue
        isSingleLine = true
        textSize = 16f
        inputType = android.text.InputType.TYPE_CLASS_TEXT
        ellipsize = TextUtils.TruncateAt.END
        setTextColor(colors.ink)
        val light = AppAppearance.light(context)
        setHintTextColor(if (light) LightThemeColors.PLACEHOLDER else Color.rgb(184, 197, 181))
        background = rounded(if (light) LightThemeColors.FIELD else Color.rgb(59, 81, 67)).apply {
            setStroke(dp(1), if (light) LightThemeColors.FIELD_BORDER else Color.rgb(98, 117, 102))
        }
        // Clears any background tint so it does not recolor the custom fill.
        backgroundTintList = null
        minHeight = dp(48)
        minimumHeight = dp(48)
        setPadding(dp(12), dp(12), dp(12), dp(12))
        stateListAnimator = null
        elevation = 0f
    }

    /**
     * Converts dp to pixels at the display density, rounding to the nearest whole pixel; at
     * density 2.625, dp(20) is 52.5, which rounds to 53.
     */
    fun dp(value: Int): Int = (value * context.resources.displayMetrics.density).roundToInt()

    /**
     * radius is given in dp, so the default 12 gives 24 px corners at density 2.
     */
    fun rounded(color: Int, radius: Int = 12) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(radius).toFloat()
    }
}
