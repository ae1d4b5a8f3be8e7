/*
 * Keeps a persistent sync-demand counter in private preferences. request bumps the generation and
 * ORs in the access flag. complete marks the generation a worker captured as done. A demand stays
 * pending while the generation exceeds completed, so requests that arrive during a sync still
 * leave work pending.
 */
package ua.callatix.pwa.parity

import android.content.Context
import android.content.SharedPreferences

internal object WidgetSyncLedger {
    data class Demand(
        val generation: Long,
        val completed: Long,
        val access: Boolean,
    ) {
        val pending get() = generation > completed
    }

    private fun store(c: Context) =
        c.getSharedPreferences("widget_sync_v1", Context.MODE_PRIVATE)

    @Synchronized
    fun request(c: Context, access: Boolean): Demand {
        val current = read(c)
        check(store(c).edit()
            .putLong("generation", current.generation + 1)
            .putBoolean("access", current.access || access)
            .commit())
        return read(c)
    }

    @Synchronized
    fun read(c: Context): Demand {
        val values = store(c)
        return Demand(
            generation = values.getLong("generation", 0L),
            completed = values.getLong("completed", 0L),
            access = values.getBoolean("access", false),
        )
    }

    @Synchronized
    fun complete(c: Context, captured: Demand) {
        val current = read(c)
        val edit = store(c).edit().putLong(
            "completed",
            maxOf(current.completed, captured.generation),
        )
        // Access is cleared only if no request came after the capture, so a newer demand keeps its
        // flag.
        if (current.generation == captured.generation) edit.putBoolean("access", false)
        check(edit.commit())
    }
}
