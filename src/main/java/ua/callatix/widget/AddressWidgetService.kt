/*
 * Supplies the rows of a collection widget. The factory reads the width, resolution and text-size
 * factor from the launching intent once and clamps each to a fixed range. Each time the data set
 * changes, it reloads the row list together with a single shared timestamp. Each row view is
 * measured and built from that snapshot, with the first and last positions flagged.
 */
package ua.callatix.widget

import android.content.Intent
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import java.time.Instant

class AddressWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        return object : RemoteViewsFactory {
            private var data = emptyList<DetailedWidget.Row>()
            private var now: Instant = Instant.now()
            /**
             * A missing extra uses its default and an out-of-range one is clamped, so 5000 becomes
             * 4000 and 20 becomes 80.
             */
            private val width = intent.getIntExtra("row_width", 300).coerceIn(80, 4000)
            private val scale = intent.getFloatExtra("row_resolution", 1f).coerceIn(0.05f, 2f)
            private val sizing = WidgetSizing(
                intent.getFloatExtra("text_factor", 1f).coerceIn(0.35f, 1f),
            )

            override fun onCreate() = Unit
            override fun onDataSetChanged() {
                // Refreshing now with data keeps measuring and rendering in getViewAt on the same
                // instant as the loaded rows.
                now = Instant.now()
                data = DetailedWidget.rows(this@AddressWidgetService, now)
            }

            override fun onDestroy() {
                data = emptyList()
            }

            override fun getCount() = data.size
            /**
             * A position past the list returns null instead of throwing.
             */
            override fun getViewAt(position: Int) = data.getOrNull(position)?.let { row ->
                val metrics = DetailedWidget.metrics(this@AddressWidgetService, row, width, now, sizing)
                DetailedWidget.row(
                    this@AddressWidgetService,
                    row,
                    width,
                    metrics.minimum,
                    scale,
                    now,
                    position == 0,
                    position == data.lastIndex,
                    true,
                    metrics,
                    sizing,
                )
            }

            override fun getLoadingView(): RemoteViews? = null
            override fun getViewTypeCount() = 2
            /**
             * A row with a profile id keeps the same id across reloads; otherwise its position is
             * used.
             */
            override fun getItemId(position: Int) = data.getOrNull(position)?.profile?.id?.hashCode()?.toLong() ?: position.toLong()
            override fun hasStableIds() = true
        }
    }
}
