/*
 * Gives each group of TextViews one shared text size: the largest whole pixel size at which every
 * label in the group fits its measured width. matchLabels adds explicit groups, and with
 * matchChildren set every TextView child found while measuring joins one extra group. onMeasure
 * measures once so the children have widths, searches a size for each group and applies it, then
 * measures again if any size changed; with matchChildren it finally stretches every child to the
 * row's inner height.
 */
package ua.callatix.widget

import android.content.Context
import android.text.Layout
import android.text.TextPaint
import android.util.TypedValue
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.min

internal open class MatchingLabelRow(
    context: Context,
    private val matchChildren: Boolean = false,
    private val singleLineLabels: Boolean = false
) : LinearLayout(context) {
    private data class Label(val view: TextView, val maximum: Float)
    private data class Group(val labels: List<Label>, val sizeLimit: (() -> Float)?)

    private val groups = mutableListOf<Group>()
    /**
     * Each child gets a Label only once, so its ceiling is read before this row starts shrinking
     * its text.
     */
    private val children = mutableMapOf<TextView, Label>()

    init {
        baselineAligned = false
    }

    /**
     * The ceiling is the autosize maximum when one is set, else the current text size. It must be
     * read before autosizing is set to none, because that call clears the autosize maximum.
     */
    private fun label(view: TextView): Label {
        val maximum = if (view.autoSizeMaxTextSize > 0) {
            view.autoSizeMaxTextSize.toFloat()
        } else {
            view.textSize
        }
        view.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE)
        return Label(view, maximum)
    }

    fun matchLabels(views: Array<TextView>, sizeLimit: (() -> Float)? = null) {
        groups += Group(views.map(::label), sizeLimit)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (matchChildren) {
            for (index in 0 until childCount) {
                val child = getChildAt(index) as? TextView ?: continue
                children.getOrPut(child) { label(child) }
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val activeGroups = (groups + if (matchChildren) Group(children.values.toList(), null) else null)
            .filterNotNull()
            .filter { it.labels.isNotEmpty() }

        var remeasure = false
        activeGroups.forEach { group ->
            val currentLabels = group.labels
            val sizeLimit = group.sizeLimit
            // The smallest ceiling wins, so no label grows past its own maximum.
            val maximumTextSize = currentLabels.minOf { it.maximum }
            val buttonsOnly = currentLabels.all { it.view is Button }
            // Floor of the search. Buttons-only groups may shrink to 12dp, others only to 85% of
            // the ceiling. At density 3, a 48px ceiling gives 36 for buttons and 40 otherwise; a
            // 20px ceiling gives 20 for buttons and 17 otherwise.
            var low = if (buttonsOnly) {
                min(maximumTextSize, 12f * resources.displayMetrics.density)
            } else {
                maximumTextSize * 0.85f
            }.toInt().coerceAtLeast(1)
            // If sizeLimit is below the floor, high is raised to low and no search runs.
            var high = min(maximumTextSize, sizeLimit?.invoke() ?: Float.MAX_VALUE)
                .toInt()
                .coerceAtLeast(low)
            // Binary search for the largest text size at which every label fits its width.
            while (low < high) {
                // Rounding the midpoint up lets low = candidate always make progress; with low 10
                // and high 11 it tests 11 instead of looping on 10.
                val candidate = (low + high + 1) / 2
                val fits = currentLabels.all { current ->
                    val view = current.view
                    val available = view.measuredWidth - view.compoundPaddingLeft - view.compoundPaddingRight
                    val paint = TextPaint(view.paint).apply { textSize = candidate.toFloat() }
                    // Multi-line buttons can wrap at whitespace, so only their widest word has to
                    // fit.
                    val requiredWidth = if (buttonsOnly && !singleLineLabels) {
                        view.text.toString()
                            .split(Regex("\\s+"))
                            .maxOf { text -> Layout.getDesiredWidth(text, paint) }
                    } else {
                        Layout.getDesiredWidth(view.text, paint)
                    }
                    // A label with no width yet does not veto any size.
                    available <= 0 || ceil(requiredWidth) <= available
                }
                if (fits) low = candidate else high = candidate - 1
            }
            val textSize = low.toFloat()
            currentLabels.forEach { current ->
                val view = current.view
                // A size is only set when it really changed, which avoids a needless second
                // measure.
                if (abs(view.textSize - textSize) > 0.1f) {
                    view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                    remeasure = true
                }
            }
        }
        if (remeasure) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
        if (matchChildren) {
            for (index in 0 until childCount) {
                val child = getChildAt(index)
                val layout = child.layoutParams as LayoutParams
                // Each child keeps its measured width and is forced to the row's inner height
                // minus its vertical margins, never below zero.
                child.measure(
                    MeasureSpec.makeMeasureSpec(child.measuredWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(
                        (measuredHeight - paddingTop - paddingBottom - layout.topMargin - layout.bottomMargin)
                            .coerceAtLeast(0),
                        MeasureSpec.EXACTLY
                    )
                )
            }
        }
    }
}
