/*
 * Remembers which page each widget shows, in private preferences keyed by widget id, with SIZE
 * addresses per page. page and select clamp to the range valid for the current address count, and
 * page writes a corrected value back. remove drops the entries of deleted widgets.
 */
package ua.callatix.widget

import android.appwidget.AppWidgetManager
import android.content.Context

object WidgetPages {
    const val SIZE = 4

    private fun prefs(context: Context) =
        context.getSharedPreferences("callatix_widget_pages", Context.MODE_PRIVATE)

    /**
     * Zero to four addresses give one page, five give two and nine give three.
     */
    fun count(addresses: Int): Int = (addresses.coerceAtLeast(1) - 1) / SIZE + 1

    fun page(context: Context, id: Int, addresses: Int): Int {
        // An invalid id always reads as page 0 and is never stored.
        if (id == AppWidgetManager.INVALID_APPWIDGET_ID) return 0
        val stored = prefs(context).getInt("page_$id", 0)
        val normalized = stored.coerceIn(0, count(addresses) - 1)
        if (normalized != stored) {
            prefs(context).edit().putInt("page_$id", normalized).apply()
        }
        return normalized
    }

    fun select(context: Context, id: Int, target: Int, addresses: Int) {
        if (id == AppWidgetManager.INVALID_APPWIDGET_ID) return
        prefs(context).edit()
            .putInt("page_$id", target.coerceIn(0, count(addresses) - 1))
            .apply()
    }

    fun remove(context: Context, ids: IntArray) {
        val edit = prefs(context).edit()
        ids.forEach { edit.remove("page_$it") }
        edit.apply()
    }
}
