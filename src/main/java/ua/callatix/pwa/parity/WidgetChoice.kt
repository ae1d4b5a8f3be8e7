/*
 * Lists the widget kinds on offer. Each has a key, a Ukrainian title, a grid-size label, a preview
 * drawable and preview geometry, and maps to its provider component, access tier and pin intent.
 * visibleTop defaults to 0 and visibleWidth to sourceWidth; only COMPACT and DIAL override them.
 */
package ua.callatix.pwa.parity

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri

enum class WidgetChoice(
    val key: String,
    val title: String,
    val cells: String,
    val preview: Int,
    val previewWidthDp: Int,
    val sourceWidth: Int,
    val sourceHeight: Int,
    val visibleTop: Int = 0,
    val visibleWidth: Int = sourceWidth
) {
    /**
     * visibleWidth 837 is three less than the 840 source width.
     */
    COMPACT(
        "compact",
        "Компактний віджет",
        "4 × 2",
        R.drawable.preview_compact,
        290,
        840,
        320,
        0,
        837
    ),
    STATUS("status", "Статус і відлік", "4 × 1", R.drawable.preview_status, 290, 540, 132),
    EVENTS("events", "Події", "2 × 2", R.drawable.preview_events, 182, 300, 300),
    MINI("mini", "Міні-стан", "1 × 1", R.drawable.preview_mini, 84, 132, 132),
    DETAILED("detailed", "Мої адреси", "4 × 4", R.drawable.preview_detailed, 265, 945, 1023),
    /**
     * DIAL sets visibleTop 53, and its visibleWidth defaults to 840.
     */
    DIAL("dial", "Круглий графік", "4 × 4", R.drawable.preview_dial, 265, 840, 987, 53);

    /**
     * DETAILED and COMPACT share one HomeWidgets component that differs by the flag. Other kinds
     * resolve by key through CompactWidgets.kind, and requireNotNull throws if the key has no
     * kind.
     */
    fun component(context: Context): ComponentName = when (this) {
        DETAILED -> HomeWidgets.component(context, true)
        COMPACT -> HomeWidgets.component(context, false)
        DIAL -> HomeWidgets.dialComponent(context)
        else -> {
            val kind = requireNotNull(CompactWidgets.kind(key))
            CompactWidgets.component(context, kind)
        }
    }

    val tier get() = when (this) {
        COMPACT, STATUS -> WidgetTier.FREE
        EVENTS, MINI -> WidgetTier.DONATE
        DETAILED, DIAL -> WidgetTier.PRO
    }

    fun pinIntent(context: Context, light: Boolean) =
        Intent(context, WidgetPinActivity::class.java).setAction(Intent.ACTION_VIEW).setData(
            Uri.Builder().scheme("callatix-widget").authority("pin")
                .path("/$key")
                .appendQueryParameter("theme", if (light) "light" else "dark")
                .build()
        )

    companion object {
        // Returns null for a null or unknown key.
        fun find(key: String?) = entries.find { it.key == key }
        // floorMod wraps any index, including negatives: at(-1) is DIAL and at(6) is COMPACT.
        fun at(index: Int) = entries[Math.floorMod(index, entries.size)]
    }
}
