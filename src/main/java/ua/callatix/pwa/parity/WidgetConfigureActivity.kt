/*
 * Handles a widget configuration launch. It matches the widget's provider to exactly one
 * WidgetChoice, then confirms placement if WidgetAccess allows it, or else shows the reason and
 * finishes.
 */
package ua.callatix.pwa.parity

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

class WidgetConfigureActivity : Activity() {
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Marking the result cancelled first makes every early finish reject the placement.
        setResult(RESULT_CANCELED)
        val id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        if (id == AppWidgetManager.INVALID_APPWIDGET_ID) return finish()
        val provider = AppWidgetManager.getInstance(this).getAppWidgetInfo(id)?.provider ?: return finish()
        // Finishes if no choice matches the provider, or more than one does.
        val choice = WidgetChoice.entries.singleOrNull { it.component(this) == provider } ?: return finish()
        val gate = WidgetAccess.decision(this, choice)
        if (gate != WidgetAccessDecision.ALLOWED) {
            Toast.makeText(this, WidgetAccess.message(choice, gate), Toast.LENGTH_LONG).show()
            WidgetRefresh.request(this, true)
            return finish()
        }
        // Returning the widget id with RESULT_OK confirms the placement.
        setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        HomeWidgets.update(this)
        finish()
    }
}
