/*
 * Base receiver for compact home-screen widgets, where each subclass supplies only its
 * CompactWidgets.Kind. Updates and option changes are drawn through CompactWidgets.render, and
 * deletions through CompactWidgets.remove. Updates and deletions then run HomeWidgets.tick and
 * WidgetRefresh scheduling, so shared refresh work follows the set of live widgets.
 */
package ua.callatix.pwa.parity

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle

abstract class CompactWidgetProvider : AppWidgetProvider() {
    internal abstract val kind: CompactWidgets.Kind

    override fun onUpdate(c: Context, manager: AppWidgetManager, ids: IntArray) {
        ids.forEach { CompactWidgets.render(c, manager, it, kind) }
        HomeWidgets.tick(c)
        WidgetRefresh.schedule(c)
        WidgetRefresh.request(c)
    }

    override fun onAppWidgetOptionsChanged(
        c: Context,
        manager: AppWidgetManager,
        id: Int,
        options: Bundle,
    ) {
        // A resize only redraws this one widget and does not tick or schedule refreshes.
        CompactWidgets.render(c, manager, id, kind)
    }

    override fun onDeleted(c: Context, ids: IntArray) {
        CompactWidgets.remove(c, ids)
        HomeWidgets.tick(c)
        WidgetRefresh.schedule(c)
    }
}
