/*
 * Handles the broadcast sent after a home-screen widget pin request. It checks that the reported
 * widget id is bound to the provider of the requested kind, then completes that kind's gate with
 * the token. It then shows a short toast, redraws the widgets, and schedules and requests a
 * refresh.
 */
package ua.callatix.pwa.parity

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast

internal class PinResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val choice = pinnedChoice(context, intent) ?: return
        val key = choice.key
        val token = intent.getStringExtra("token") ?: return
        WidgetPinActivity.gate(key).finish(key == "detailed", token)
        Toast.makeText(context, "Віджет додано", Toast.LENGTH_SHORT).show()
        HomeWidgets.update(context)
        WidgetRefresh.schedule(context)
        WidgetRefresh.request(context)
    }

    /**
     * Returns null unless the kind names a known choice, a token is present, the widget id is
     * valid and the manager reports that id under the choice's own provider component; a widget
     * bound to any other provider is rejected.
     */
    internal fun pinnedChoice(context: Context, intent: Intent): WidgetChoice? {
        val choice = WidgetChoice.find(intent.getStringExtra("kind")) ?: return null
        intent.getStringExtra("token") ?: return null
        val id = intent.getIntExtra("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID)
        if (id == AppWidgetManager.INVALID_APPWIDGET_ID) return null
        val manager = AppWidgetManager.getInstance(context)
        val provider = manager.getAppWidgetInfo(id)?.provider
        if (provider != choice.component(context)) return null
        return choice
    }
}
