/*
 * Maps widget state and outage types to colors and builds the colored legend text. `signalColor`
 * turns `Presentation.widgetSignal` into a palette color. `legend` writes a power square followed
 * by one square per outage color, each colored through a span.
 */
package ua.callatix.widget

import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import java.time.Instant
import ua.callatix.widget.core.Category
import ua.callatix.widget.core.OutageKind
import ua.callatix.widget.core.Snapshot

object WidgetStyle {
    /**
     * This color is fixed rather than taken from the palette, and it colors only the legend's
     * first square.
     */
    val power = Color.rgb(82, 109, 76)

    fun palette(): Palette =
        Palette.app()

    fun signalColor(snapshot: Snapshot, now: Instant): Int = palette().let {
        when (Presentation.widgetSignal(snapshot, now)) {
            Presentation.WidgetSignal.POWER -> it.accent
            Presentation.WidgetSignal.PLANNED -> it.hourly
            Presentation.WidgetSignal.EMERGENCY -> it.emergency
            Presentation.WidgetSignal.UNKNOWN -> it.muted
        }
    }

    fun legend(categories: List<Category>, kinds: List<OutageKind> = emptyList()): SpannableString {
        val palette = palette()
        // Kinds take priority over categories; both lists drop duplicates and are sorted by
        // category priority, and empty categories fall back to `SCHEDULE`.
        val swatches = if (kinds.isNotEmpty()) {
            kinds.distinct().sortedBy { it.category.priority }
                .map { palette.outage(it.category, it) }
        } else {
            categories.distinct().sortedBy { it.priority }.ifEmpty { listOf(Category.SCHEDULE) }
                .map(palette::category)
        }
        val text = SpannableString(
            "■\u00A0Світло\u00A0є   ${swatches.joinToString("") { "■" }}\u00A0Світла\u00A0немає")
        text.setSpan(ForegroundColorSpan(power), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Outage swatches start at the second square and are consecutive.
        val firstSwatch = text.toString().indexOf('■', 1)
        // With two swatches the first square sits at index 13, so the spans cover 13–14 and 14–15.
        swatches.forEachIndexed { index, color ->
            text.setSpan(ForegroundColorSpan(color), firstSwatch + index, firstSwatch + index + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return text
    }
}
