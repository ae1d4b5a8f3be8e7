/*
 * Keeps up to ten address profiles in a private preferences file, each saved together with the
 * prepared outage data for its binding, and keeps that list in step with the binding that
 * OutageRepository currently holds. Every public read or change runs under one process-wide lock.
 * Most of them first call captureCurrent, which copies the repository's live binding and data into
 * the list and marks that record as active. The profiles are stored as one JSON array through read
 * and save.
 */
package ua.callatix.widget

import android.content.Context
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import ua.callatix.widget.core.AccountNumber
import ua.callatix.widget.core.Category
import ua.callatix.widget.core.OutageParser

/**
 * Saved address profiles, each stored with the prepared outage data for its
 * binding. The active profile follows the binding held by [OutageRepository].
 */
class AddressProfiles(context: Context) {
    private val app = context.applicationContext
    /**
     * This store is separate from the repository's own storage, so clear here leaves the current
     * binding in OutageRepository in place.
     */
    private val prefs = app.getSharedPreferences("callatix_profiles", Context.MODE_PRIVATE)
    private val repo = OutageRepository(app)

    /**
     * The current binding is captured before reading, so the returned list includes the binding
     * now held by the repository even if it was never confirmed here.
     */
    fun profiles(): List<AddressProfile> = synchronized(lock) {
        captureCurrent(); read().map { it.profile }
    }
    fun active(): AddressProfile? = synchronized(lock) {
        // This returns null when the repository has no binding, even if records exist.
        captureCurrent(); val binding = repo.binding() ?: return@synchronized null
        read().firstOrNull { it.profile.binding == binding }?.profile
    }

    fun confirm(account: String, address: String, prepared: PreparedData, city: String = "",
                name: String? = null, add: Boolean = false, dictionary: DictionaryAddress? = null): Boolean = synchronized(lock) {
        val normalizedAccount = AccountNumber.normalize(account)
        val candidate = ConfirmedBinding(normalizedAccount, address.trim(), city.trim(), dictionary)
        // Rejects the call before any write if the binding is invalid, the prepared data belongs
        // to another account or dictionary address, the given name fails cleanName, or the current
        // binding could not be captured.
        if (!candidate.isValid() || prepared.account != normalizedAccount ||
            prepared.dictionary != dictionary || (name != null && cleanName(name) == null) ||
            !captureCurrent()) return@synchronized false
        val records = read()
        // Reuse the record with the same account (or the same dictionary address when
        // there is no account); unless adding, fall back to the active profile.
        val existing = records.firstOrNull {
            if (normalizedAccount.isNotEmpty()) it.profile.binding.account == normalizedAccount
            else it.profile.binding.dictionary == dictionary
        } ?: if (add) null else records.firstOrNull { it.profile.binding == repo.binding() }
        // The limit applies only when a new record would be created, because updating an existing
        // record does not grow the list.
        if (existing == null && records.size >= MAX_PROFILES) return@synchronized false
        // The id is kept when a record is reused. The name is the cleaned new name if one was
        // given, then the existing name, then an empty string.
        val profile = AddressProfile(existing?.profile?.id ?: UUID.randomUUID().toString(),
            name?.let(::cleanName) ?: existing?.profile?.name ?: "",
            candidate)
        // The record is replaced by id and moved to the end of the list.
        val merged = records.filterNot { it.profile.id == profile.id } + Saved(profile, prepared)
        if (!save(merged)) return@synchronized false
        // The profile list is saved before the repository is rebound. If rebinding fails, the
        // earlier list is written back so the two stores do not disagree.
        if (!repo.bindConfirmed(normalizedAccount, address, prepared, city, dictionary)) {
            save(records); return@synchronized false
        }
        prefs.edit().putString(KEY_ACTIVE, profile.id).commit(); true
    }

    fun activate(id: String): Boolean = synchronized(lock) {
        if (!captureCurrent()) return@synchronized false
        val target = read().firstOrNull { it.profile.id == id } ?: return@synchronized false
        // If the target is already bound, the call succeeds without clearing the weather or geo
        // data.
        if (target.profile.binding == repo.binding()) return@synchronized true
        val weather = WeatherRepository(app)
        // If the first clear fails, the call aborts before the binding changes.
        if (runCatching { weather.clear() }.isFailure) return@synchronized false
        if (!repo.bindConfirmed(target.profile.binding.account, target.profile.binding.address,
                target.data, target.profile.binding.city, target.profile.binding.dictionary)) {
            return@synchronized false
        }
        // Clear the weather caches again once the new address is bound.
        runCatching { weather.clear() }
        // Reset the geo history for the newly active address.
        app.getSharedPreferences("callatix_geo", Context.MODE_PRIVATE).edit()
            .remove("history").remove("last_check").remove("snooze_until").commit()
        prefs.edit().putString(KEY_ACTIVE, id).commit(); true
    }

    /**
     * Unlike the other changes, this does not call captureCurrent first, so it works only on
     * records already stored.
     */
    fun rename(id: String, name: String): Boolean = synchronized(lock) {
        val cleaned = cleanName(name) ?: return@synchronized false
        val records = read()
        if (records.none { it.profile.id == id }) return@synchronized false
        save(records.map { if (it.profile.id == id)
            it.copy(profile = it.profile.copy(name = cleaned)) else it })
    }

    fun remove(id: String): Boolean = synchronized(lock) {
        val records = read()
        val target = records.firstOrNull { it.profile.id == id } ?: return@synchronized false
        // The profile that matches the live binding cannot be removed. In that case the call
        // returns false.
        if (target.profile.binding == repo.binding()) return@synchronized false
        save(records.filterNot { it.profile.id == id })
    }

    fun clear() {
        synchronized(lock) { prefs.edit().clear().commit() }
    }

    /**
     * Returns true without writing when the repository has no saved data. Returns false only when
     * a new record would go over the limit or the save fails.
     */
    private fun captureCurrent(): Boolean {
        val current = repo.savedProfileData() ?: return true
        val records = read()
        // Match by binding first; otherwise the active record takes over the current binding.
        val byBinding = records.firstOrNull { it.profile.binding == current.first }
        // The stored active id is used only when no record already has this binding. That record
        // then takes over the new binding while keeping its id and name.
        val activeMigration = if (byBinding == null) {
            records.firstOrNull { it.profile.id == prefs.getString(KEY_ACTIVE, null) }
        } else null
        val profile = byBinding?.profile ?: activeMigration?.profile?.copy(binding = current.first)
            ?: AddressProfile(UUID.randomUUID().toString(), DEFAULT_NAME, current.first)
        if (byBinding == null && activeMigration == null && records.size >= MAX_PROFILES)
            return false
        val merged = records.filterNot { it.profile.id == profile.id } +
            Saved(profile, current.second)
        if (!save(merged)) return false
        prefs.edit().putString(KEY_ACTIVE, profile.id).commit()
        return true
    }
    /**
     * Malformed JSON as a whole gives an empty list. A bad entry is skipped on its own by the
     * inner runCatching, and at most MAX_PROFILES entries are read.
     */
    private fun read(): List<Saved> = runCatching {
        val arr = JSONArray(prefs.getString(KEY_PROFILES, "[]"))
        buildList {
            for (i in 0 until arr.length().coerceAtMost(MAX_PROFILES)) {
                runCatching {
                    val item = arr.getJSONObject(i)
                    val binding = ConfirmedBinding(item.getString("account"),
                        item.getString("address"), item.optString("city"),
                        DictionaryAddress.parse(item.optJSONObject("dictionary")))
                    require(binding.isValid())
                    val id = item.getString("id")
                    val name = cleanName(item.getString("name")) ?: error("name")
                    val cache = item.getJSONObject("cache")
                    val parsed = mutableMapOf<Category, PreparedCategory>()
                    val failed = mutableSetOf<Category>()
                    for (category in Category.entries) {
                        // A category with no cached blob, such as one that save skipped for size,
                        // is marked failed and gets no parsed data.
                        val blob = cache.optJSONObject(category.selector.toString()) ?: run {
                            failed.add(category); continue
                        }
                        val raw = blob.getString("raw")
                        val fetched = Instant.parse(blob.getString("fetched"))
                        val snapshot = OutageParser.parse(raw, category, fetched)
                        parsed[category] = PreparedCategory(raw, snapshot)
                        // A category counts as failed unless explicitly marked otherwise.
                        if (blob.optBoolean("failed", true)) failed.add(category)
                    }
                    val prepared = PreparedData(binding.account, LocalDate.parse(item.getString("from")),
                        LocalDate.parse(item.getString("to")), parsed, failed, binding.dictionary)
                    add(Saved(AddressProfile(id, name, binding), prepared))
                }
            }
        }
    }.getOrDefault(emptyList())

    /**
     * Categories whose raw text is longer than MAX_CACHED_RAW are left out of the cache. Going
     * over the 4 MiB limit, or any JSON error, makes this return false.
     */
    private fun save(records: List<Saved>): Boolean = runCatching {
        val arr = JSONArray()
        for (record in records.take(MAX_PROFILES)) {
            val profile = record.profile
            val cache = JSONObject()
            for ((category, prepared) in record.data.categories) {
                if (prepared.raw.length > MAX_CACHED_RAW) continue
                cache.put(category.selector.toString(), JSONObject()
                    .put("raw", prepared.raw)
                    .put("fetched", prepared.snapshot.fetchedAt.toString())
                    .put("failed", record.data.failures.contains(category)))
            }
            arr.put(JSONObject().put("id", profile.id).put("name", profile.name)
                .put("account", profile.binding.account).put("address", profile.binding.address)
                .put("city", profile.binding.city)
                .put("dictionary", profile.binding.dictionary?.json())
                .put("from", record.data.from.toString()).put("to", record.data.to.toString())
                .put("cache", cache))
        }
        val encoded = arr.toString()
        // Cap the serialized profile blob at 4 MiB.
        require(encoded.length <= 4 * 1024 * 1024)
        val previous = prefs.getString(KEY_PROFILES, null)
        // An unchanged encoding counts as saved without a write. If the commit fails, the previous
        // value is written back and the result is still false.
        previous == encoded || prefs.edit().putString(KEY_PROFILES, encoded).commit()
            .also { saved -> if (!saved) prefs.edit().putString(KEY_PROFILES, previous).commit() }
    }.getOrDefault(false)

    /**
     * Runs of whitespace collapse to one space, so "  My   home " becomes "My home". Names longer
     * than 32 characters give null, while an empty name is accepted.
     */
    private fun cleanName(name: String): String? {
        val cleaned = name.trim().replace(Regex("\\s+"), " ")
        return cleaned.takeIf { it.length <= 32 }
    }

    private data class Saved(val profile: AddressProfile, val data: PreparedData)

    companion object {
        const val MAX_PROFILES = 10
        private const val MAX_CACHED_RAW = 65536
        private const val KEY_PROFILES = "profiles"
        private const val KEY_ACTIVE = "active"
        private const val DEFAULT_NAME = "\u041c\u0456\u0439 \u0434\u0456\u043c"
        /**
         * The lock lives in the companion object, so every AddressProfiles instance in the process
         * shares it and cannot interleave reads and writes of the same preferences.
         */
        private val lock = Any()
    }
}
