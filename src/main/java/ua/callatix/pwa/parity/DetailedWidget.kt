/*
 * Home-screen widget provider that passes every lifecycle and broadcast event to HomeWidgets and
 * WidgetRefresh; a subclass may override detailed to reuse it for another variant.
 */
package ua.callatix.pwa.parity

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle

open class DetailedWidget : AppWidgetProvider() {
    internal open val detailed = true
    override fun onUpdate(c: Context, manager: AppWidgetManager, ids: IntArray) {
        ids.forEach { HomeWidgets.render(c, manager, it, detailed) }
        HomeWidgets.tick(c)
        WidgetRefresh.schedule(c)
        WidgetRefresh.request(c)
    }
    override fun onAppWidgetOptionsChanged(
        c: Context,
        manager: AppWidgetManager,
        id: Int,
        options: Bundle,
    ) { HomeWidgets.render(c, manager, id, detailed) }
    override fun onDeleted(c: Context, ids: IntArray) { HomeWidgets.remove(c, ids); HomeWidgets.tick(c); WidgetRefresh.schedule(c) }
    override fun onReceive(c: Context, intent: Intent) {
        // The standard widget broadcasts are handled first, dispatching to onUpdate, onDeleted and
        // the other callbacks, before the custom actions below.
        super.onReceive(c, intent)
        when (intent.action) {
            "ua.callatix.pwa.parity.WIDGET_PAGE" -> {
                val id = intent.getIntExtra("widget", -1)
                // Pages only a detailed widget that belongs to this provider. An unknown id gives
                // null info and is ignored, and delta is clamped, so 5 becomes 1.
                if (AppWidgetManager.getInstance(c)
                        .getAppWidgetInfo(id)?.provider ==
                    HomeWidgets.component(c, detailed) &&
                    detailed
                ) HomeWidgets.changePage(
                    c,
                    id,
                    intent.getIntExtra("delta", 0).coerceIn(-1, 1),
                )
            }
            "ua.callatix.pwa.parity.WIDGET_TICK", Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_TIME_CHANGED ->
                HomeWidgets.update(c)
            // After a reboot or reinstall, all widgets are redrawn, periodic refresh is
            // rescheduled and a new refresh is requested.
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED -> {
                HomeWidgets.update(c); WidgetRefresh.schedule(c); WidgetRefresh.request(c)
            }
        }
    }
}
