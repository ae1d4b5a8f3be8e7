/*
 * Caches per-address queue-registry lookups in private shared preferences and refreshes them from
 * a RegistrySource. refresh records an attempt time first, then stores the resolution JSON only
 * when the status is "matched" and parses. For the other known statuses it drops the stored JSON
 * and keeps only the status. cached reads the stored JSON back through RegistryQueue.parse. One
 * companion lock serialises refreshes across all instances.
 */
package ua.callatix.widget

import android.content.Context
import android.content.SharedPreferences

import java.time.Instant

import org.json.JSONObject

class QueueRegistryRepository(
    context: Context,
    private val source: RegistrySource = RegistryClient(context),
    private val now: () -> Instant = { Instant.now() },
) {
    private val prefs = context.applicationContext.getSharedPreferences("callatix_registry", Context.MODE_PRIVATE)

    // Builds the suffix shared by the "data:", "status:" and "attempt:" keys, for example
    // department 3, city 7, street 12, house "5A" gives "3|7|12|5A".
    private fun key(address: DictionaryAddress) =
        listOf(address.departmentId, address.cityId, address.streetId, address.house).joinToString("|")

    // Gives null when nothing is stored for the address or when reading or parsing the stored JSON
    // throws.
    fun cached(address: DictionaryAddress, at: Instant = now()): RegistryQueue? = runCatching {
        val json = prefs.getString("data:${key(address)}", null) ?: return null
        RegistryQueue.parse(JSONObject(json), at)
    }.getOrNull()

    fun refresh(address: DictionaryAddress, force: Boolean = false): Boolean = synchronized(lock) {
        val currentKey = key(address)
        val current = now()
        // A stored attempt of 10:00 with now at 10:30 gives 1_800_000 ms, which is inside the
        // window, so only cached presence is reported. A future stamp gives a negative gap and
        // lets a lookup through.
        val attemptAt = prefs.getLong("attempt:$currentKey", 0L)
        // At most one lookup per address per hour unless forced
        if (!force && current.toEpochMilli() - attemptAt in 0 until 3_600_000L) return cached(address, current) != null
        // The attempt is stamped before the network call, so a failed lookup still uses up the
        // hour.
        prefs.edit().putLong("attempt:$currentKey", current.toEpochMilli()).commit()
        return try {
            val resolution = source.resolve(address).getJSONObject("resolution")
            when (resolution.optString("status")) {
                "matched" -> {
                    // A matched resolution that does not parse throws here, so the catch returns
                    // false and the earlier stored data stays.
                    if (RegistryQueue.parse(resolution, current) == null) error("resolution")
                    prefs.edit()
                        .putString("data:$currentKey", resolution.toString())
                        .putString("status:$currentKey", "matched")
                        .commit()
                }
                "unavailable", "incomplete_address", "not_found", "ambiguous" -> prefs.edit()
                    .remove("data:$currentKey")
                    .putString("status:$currentKey", resolution.optString("status"))
                    .commit()
                else -> require(false)
            }
            // True also for the non-matched statuses; an unknown status fails require and lands in
            // the catch.
            true
        } catch (error: Exception) {
            false
        }
    }

    // Held in the companion so separate repository instances cannot refresh at the same time.
    companion object { private val lock = Any() }
}
