/*
 * Sends at most one install heartbeat per day, keeping a random installation id and the last
 * attempt time in private preferences. report() runs under one shared lock, checks the day window,
 * saves the id and the attempt time, then sends, and turns any exception from the source into
 * false.
 */
package ua.callatix.widget

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import java.time.Instant
import java.util.UUID

class ActiveInstallRepository(
    context: Context,
    private val source: HeartbeatSource = HeartbeatSource { id, version, debug ->
        RegistryClient(context).heartbeat(id, version, debug).optString("status") in setOf("recorded", "already_seen")
    },
    private val now: () -> Instant = Instant::now
) {
    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences("callatix_activity", Context.MODE_PRIVATE)

    // At most one heartbeat attempt per day; a skipped attempt counts as success.
    fun report(): Boolean = synchronized(lock) {
        val instant = now().toEpochMilli()
        val last = prefs.getLong("attempt", 0)
        // If the clock moved backwards, the difference is negative and falls outside 0 until DAY,
        // so a new attempt goes ahead.
        if (last > 0 && instant - last in 0 until DAY) return true
        val id = prefs.getString("installation", null) ?: UUID.randomUUID().toString()
            .also { if (!prefs.edit().putString("installation", it).commit()) return false }
        // The attempt is saved before sending, so a failed send still blocks retries until a day
        // has passed.
        if (!prefs.edit().putLong("attempt", instant).commit()) return false
        runCatching {
            source.send(id, AppUpdateRepository.installedName(app), app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0 || app.packageName.endsWith(".qa"))
        }.getOrDefault(false)
    }

    companion object { const val DAY = 86_400_000L; private val lock = Any() }
}
