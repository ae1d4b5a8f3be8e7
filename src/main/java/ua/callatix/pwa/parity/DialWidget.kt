/*
 * Home-screen dial widget provider that hands its lifecycle events to HomeWidgets and
 * WidgetRefresh. Updates and option changes redraw each dial, and a deletion drops the removed ids
 * before ticking and rescheduling. A custom page broadcast shifts the dial page by a signed delta.
 */
package ua.callatix.pwa.parity

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle

class DialWidget : AppWidgetProvider() {
    override fun onAppWidgetOptionsChanged(
        c: Context,
        manager: AppWidgetManager,
        id: Int,
        options: Bundle
    ) {
        HomeWidgets.renderDial(c, manager, id)
    }

    override fun onDeleted(c: Context, ids: IntArray) {
        HomeWidgets.remove(c, ids)
        HomeWidgets.tick(c)
        WidgetRefresh.schedule(c)
    }

    override fun onReceive(c: Context, intent: Intent) {
        super.onReceive(c, intent)
        // Missing extras fall back to widget -1 and delta 0, and are passed to changeDialPage as
        // they are.
        if (intent.action == "ua.callatix.pwa.parity.DIAL_PAGE") {
            HomeWidgets.changeDialPage(
                c,
                intent.getIntExtra("widget", -1),
                intent.getIntExtra("delta", 0)
            )
        }
    }

    override fun onUpdate(c: Context, manager: AppWidgetManager, ids: IntArray) {
        ids.forEach { HomeWidgets.renderDial(c, manager, it) }
        HomeWidgets.tick(c)
        WidgetRefresh.schedule(c)
        WidgetRefresh.request(c)
    }
}
