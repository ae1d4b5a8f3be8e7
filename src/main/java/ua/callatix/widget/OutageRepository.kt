/*
 * Keeps a confirmed account or dictionary-address binding in private SharedPreferences, along with
 * the raw response stored for each Category, and rebuilds a fused outage Snapshot from that stored
 * data. The prepare methods fetch and parse every category over a window from yesterday to
 * tomorrow in the Kyiv zone. bindConfirmed or refresh then write the result under per-category
 * keys. A random "generation" token is replaced whenever the binding is replaced or cleared, so
 * callers holding an older token, and refreshes that started earlier, can tell their data belongs
 * to a previous binding. All preference access goes through one lock in the companion object, so
 * every instance in the process waits on the same monitor.
 */
package ua.callatix.widget

import android.content.Context
import android.content.SharedPreferences
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import org.json.JSONObject
import ua.callatix.widget.core.AccountNumber
import ua.callatix.widget.core.Category
import ua.callatix.widget.core.EmergencyPolicy
import ua.callatix.widget.core.KYIV_ZONE
import ua.callatix.widget.core.Outage
import ua.callatix.widget.core.OutageParser
import ua.callatix.widget.core.PublishedPlan
import ua.callatix.widget.core.ScheduleFusion
import ua.callatix.widget.core.Snapshot

/**
 * The injected clock sets every date window and fetch time, so tests can pin "today" by supplying
 * now.
 */
internal class OutageRepository(
    context: Context,
    private val source: OutageSource = OutageApi(context),
    private val now: () -> Instant = { Instant.now() },
) {
    private val appContext = context.applicationContext
    // This one file holds the binding keys, the generation token, the refresh interval and the
    // per-category data keys.
    private val preferences = context.applicationContext.getSharedPreferences("callatix_private", Context.MODE_PRIVATE)

    fun binding(): ConfirmedBinding? = synchronized(lock) {
        readBinding()
    }

    fun generationToken(): String? = synchronized(lock) {
        preferences.getString("generation", null)
    }

    // snapshot() takes the same lock again; JVM monitors are reentrant, so the nested call does
    // not deadlock.
    fun boundSnapshot(): BoundSnapshot? = synchronized(lock) {
        val binding = readBinding() ?: return null
        BoundSnapshot(binding, preferences.getString("generation", null).orEmpty(), snapshot())
    }

    // The action runs while the lock is held, so the binding and token cannot change under it. If
    // the device is unbound or the token differs, the action is skipped and false is returned.
    fun withCurrentBinding(token: String, action: () -> Unit): Boolean = synchronized(lock) {
        if (readBinding() == null || preferences.getString("generation", null).orEmpty() != token) {
            return@synchronized false
        }
        action()
        true
    }

    // Rebuilds PreparedData from stored state instead of the network. A category is included only
    // when it has both a parsed snapshot and its raw string.
    fun savedProfileData(): Pair<ConfirmedBinding, PreparedData>? = synchronized(lock) {
        val binding = readBinding() ?: return null
        val stored = snapshot()
        val prepared = Category.entries.mapNotNull { category ->
            val categorySnapshot = stored.categories[category] ?: return@mapNotNull null
            val raw = preferences.getString(key(category) + "_raw", null) ?: return@mapNotNull null
            category to PreparedCategory(raw, categorySnapshot)
        }.toMap()
        // The window is the earliest stored start and the latest stored end across categories. For
        // example, windows ending on the 4th and the 5th give an end of the 5th; with no readable
        // dates it falls back to yesterday through tomorrow.
        val from = Category.entries.mapNotNull {
            // A missing or malformed date makes LocalDate.parse throw, and runCatching drops that
            // category from the min and max.
            runCatching { LocalDate.parse(preferences.getString(key(it) + "_from", null)) }.getOrNull()
        }.minOrNull()
        val to = Category.entries.mapNotNull {
            runCatching { LocalDate.parse(preferences.getString(key(it) + "_to", null)) }.getOrNull()
        }.maxOrNull()
        val today = now().atZone(KYIV_ZONE).toLocalDate()
        binding to PreparedData(
            binding.account,
            from ?: today.minusDays(1),
            to ?: today.plusDays(1),
            prepared,
            stored.failures,
            binding.dictionary,
        )
    }

    fun prepare(account: String): PreparedData {
        val normalized = AccountNumber.normalize(account)
        // An invalid account fails with IllegalArgumentException before any source call is made.
        require(AccountNumber.isValid(normalized)) { "Особовий рахунок має містити 11 цифр" }
        return prepareSources(normalized, dictionary = null)
    }

    fun prepareAddress(address: DictionaryAddress): PreparedData {
        require(address.isValid)
        // The address path records an empty account. bindConfirmed compares this against the
        // normalized account argument, so both must agree for the bind to succeed.
        return prepareSources(account = "", dictionary = address)
    }

    private fun prepareSources(
        account: String,
        dictionary: DictionaryAddress?,
    ): PreparedData {
        val today = now().atZone(KYIV_ZONE).toLocalDate()
        // snapshot() later treats a category as outdated unless its stored window covers at least
        // this yesterday-to-tomorrow range.
        val from = today.minusDays(1)
        val to = today.plusDays(1)
        val prepared = mutableMapOf<Category, PreparedCategory>()
        val failures = mutableSetOf<Category>()
        val failureReasons = mutableMapOf<Category, SourceFailure>()
        Category.entries.forEach { category ->
            try {
                val raw = when (dictionary) {
                    null -> source.fetch(account, category, from, to)
                    else -> source.fetchAddress(dictionary, category, from, to)
                }
                // The parse time becomes the snapshot's fetchedAt, which storePrepared persists as
                // the category's fetch timestamp.
                val snapshot = OutageParser.parse(raw, category, now())
                prepared[category] = PreparedCategory(raw, snapshot)
            } catch (error: Exception) {
                // Catching InterruptedException clears the thread's interrupt flag, so it is set
                // again here for callers further up.
                if (error is InterruptedException) Thread.currentThread().interrupt()
                failures += category
                failureReasons[category] = SourceFailure.of(error)
            }
        }
        return PreparedData(
            account,
            from,
            to,
            prepared,
            failures,
            dictionary,
            failureReasons,
        )
    }

    fun bindConfirmed(
        account: String,
        address: String,
        preparedData: PreparedData,
        city: String = "",
        dictionary: DictionaryAddress? = null,
    ): Boolean {
        val normalized = AccountNumber.normalize(account)
        val normalizedAddress = address.trim()
        val normalizedCity = city.trim()
        val candidate = ConfirmedBinding(
            normalized,
            normalizedAddress,
            normalizedCity,
            dictionary,
        )
        // Nothing is written when the candidate is invalid or when preparedData was built for a
        // different account or dictionary than the one being bound.
        if (!candidate.isValid || preparedData.account != normalized || preparedData.dictionary != dictionary) {
            return false
        }
        synchronized(lock) {
            // Copies every current preference, including fresh copies of string sets, so a failed
            // commit can put the old state back.
            val previous = preferences.all.mapValues { (_, value) ->
                @Suppress("UNCHECKED_CAST")
                if (value is Set<*>) (value as Set<String>).toSet() else value
            }
            val edit = preferences.edit()
                .putString("account", normalized)
                .putString("address", address.trim())
                .putString("city", city.trim())
                .putString("dictionary", dictionary?.json()?.toString())
                .putString("generation", UUID.randomUUID().toString())
            // Every category is cleared first, so categories missing from preparedData do not keep
            // raw data from the previous binding.
            Category.entries.forEach { clearCategory(edit, it) }
            storePrepared(edit, preparedData)
            // commit is synchronous. The inbox and the runtime attempt markers are reset only
            // after the new binding is actually saved.
            return if (edit.commit()) {
                InboxRepository(appContext).clearLocal()
                appContext.getSharedPreferences("callatix_runtime", Context.MODE_PRIVATE).edit()
                    .remove("address_attempt")
                    .remove("feed_attempt")
                    .remove("weather_attempt")
                    .commit()
                true
            } else {
                // On a failed commit, the copied previous values are written back and the bind
                // reports false.
                restorePreferences(previous)
                false
            }
        }
    }

    // The file is cleared and each saved value is put back by type; values of any other type are
    // skipped.
    private fun restorePreferences(previous: Map<String, Any?>) {
        try {
            val restore = preferences.edit().clear()
            previous.forEach { (key, value) ->
                when (value) {
                    is String -> restore.putString(key, value)
                    is Boolean -> restore.putBoolean(key, value)
                    is Int -> restore.putInt(key, value)
                    is Long -> restore.putLong(key, value)
                    is Float -> restore.putFloat(key, value)
                    is Set<*> -> {
                        @Suppress("UNCHECKED_CAST")
                        restore.putStringSet(key, value as Set<String>)
                    }
                }
            }
            restore.commit()
        } catch (_: Exception) {
            // Best effort; a failed restore is ignored.
        }
    }

    fun snapshot(): Snapshot = synchronized(lock) {
        if (readBinding() == null) {
            // When unbound, the snapshot has no data and lists every category as outdated.
            return Snapshot(emptyMap(), Category.entries.toSet())
        }
        val value = now()
        val today = value.atZone(KYIV_ZONE).toLocalDate()
        val snapshots = mutableMapOf<Category, ua.callatix.widget.core.CategorySnapshot>()
        val outdated = mutableSetOf<Category>()
        Category.entries.forEach { category ->
            val prefix = key(category)
            try {
                val raw = preferences.getString(prefix + "_raw", null)
                    ?: throw IllegalArgumentException("Дані ще не отримано")
                // A missing fetch time reads as 0, which is the epoch instant.
                val fetchedAt = Instant.ofEpochMilli(preferences.getLong(prefix + "_fetched", 0))
                snapshots[category] = OutageParser.parse(raw, category, fetchedAt)
                val from = LocalDate.parse(preferences.getString(prefix + "_from", ""))
                val to = LocalDate.parse(preferences.getString(prefix + "_to", ""))
                // A category is outdated if its last fetch failed or if its stored window does not
                // cover yesterday through tomorrow. For example, a window starting today is later
                // than yesterday, so it counts as outdated.
                if (preferences.getBoolean("${prefix}_failed", false) ||
                    from > today.minusDays(1) ||
                    to < today.plusDays(1)
                ) {
                    outdated += category
                }
            } catch (_: Exception) {
                // A missing raw value or unparseable dates also mark the category outdated. A
                // snapshot that parsed before the dates failed still stays in the map.
                outdated += category
            }
        }
        val binding = readBinding()
        // A queue is looked up only for dictionary bindings; account bindings leave the queue key
        // and label null.
        val queue = binding?.dictionary
            ?.let { QueueRegistryRepository(appContext).cached(it, value) }
        val queueKey = queue?.queue
        val queueLabel = queue?.description()
        val fusible = Snapshot(
            snapshots,
            outdated,
            queueKey = queueKey,
            queueLabel = queueLabel,
        )
        val selectedQueue = fusible.queueLabel()
        val official = OfficialScheduleRepository(appContext).snapshot()
        // Only official days whose queue equals the selected queue label are converted into
        // published plans.
        val officialPlans = official.days
            .filter { it.queue == selectedQueue }
            .map { day ->
                PublishedPlan(
                    day.date,
                    day.queue,
                    day.intervals.map {
                        Outage(
                            Category.SCHEDULE,
                            it.start,
                            it.end,
                            false,
                            "Опубліковано",
                            "ГПВ · офіційна публікація",
                        )
                    },
                    day.publishedAt,
                    day.fetchedAt,
                    day.sourceUrl,
                    day.revision,
                    day.cancelled,
                    day.uncertain,
                )
            }
        val officialAt = official.checkedAt
        // The last official check counts as plausible only if it falls between two hours before
        // now and five minutes after. A check three hours old, or no check at all, makes the
        // official data stale.
        val nowIsPlausible = officialAt != null &&
            !officialAt.isBefore(value.minusSeconds(2 * 60 * 60)) &&
            !officialAt.isAfter(value.plusSeconds(300))
        val emergency = EmergencyPolicy(
            active = official.emergencies,
            queue = selectedQueue,
            lastSuccessfulRefresh = officialAt,
            stale = official.failed || !nowIsPlausible,
        )
        // Official staleness is passed to the merge only when a queue is selected.
        val fused = ScheduleFusion.merge(
            fusible,
            officialPlans,
            value,
            officialStale = selectedQueue != null && (official.failed || !nowIsPlausible),
        )
        // The fused snapshot's matching outages are replaced by the events that pass the emergency
        // policy's hourly filter.
        return fused.copy(
            matchingOutages = emergency.filterHourly(fused.allEvents(), fused.plans),
            emergency = emergency,
        )
    }

    fun refresh(): RefreshResult {
        // The binding and token are read under the lock, but the network fetch runs outside it, so
        // other callers are not blocked while it runs.
        val (binding, previousGeneration) = synchronized(lock) {
            val current = readBinding() ?: return RefreshResult.UNBOUND
            current to preferences.getString("generation", null)
        }
        val prepared = binding.dictionary
            ?.let { prepareAddress(it) }
            ?: prepare(binding.account)
        return synchronized(lock) {
            // If the binding or generation changed during the fetch, the fetched data is discarded
            // instead of being written over the newer binding.
            if (readBinding() != binding ||
                preferences.getString("generation", null) != previousGeneration
            ) {
                return RefreshResult.SUPERSEDED
            }
            val edit = preferences.edit()
            // Categories are not cleared here. A failed category keeps its previous raw data and
            // dates, with its failed flag set.
            storePrepared(edit, prepared)
            // A failed commit also yields PARTIAL_FAILURE.
            if (edit.commit() && prepared.failures.isEmpty()) {
                RefreshResult.SUCCESS
            } else {
                RefreshResult.PARTIAL_FAILURE
            }
        }
    }

    fun clear() {
        synchronized(lock) {
            // This wipes the binding and the interval too, then writes a fresh generation so older
            // tokens no longer match.
            preferences.edit().clear().putString("generation", UUID.randomUUID().toString()).commit()
            OfficialScheduleRepository(appContext).clear()
            InboxRepository(appContext).clearLocal()
        }
    }

    fun intervalMinutes(): Int = synchronized(lock) {
        // A stored value outside the allowed set falls back to 60.
        preferences.getInt("interval_minutes", 60).takeIf { it in intervals } ?: 60
    }

    fun sourceFailure(): SourceFailure? = synchronized(lock) {
        // Returns the reason for the first failed category in Category.entries order. A missing or
        // unknown reason name maps to UNREACHABLE.
        Category.entries.firstNotNullOfOrNull { category ->
            val prefix = key(category)
            if (!preferences.getBoolean("${prefix}_failed", false)) return@firstNotNullOfOrNull null
            runCatching {
                SourceFailure.valueOf(preferences.getString("${prefix}_error", null).orEmpty())
            }.getOrDefault(SourceFailure.UNREACHABLE)
        }
    }

    fun setIntervalMinutes(value: Int) {
        synchronized(lock) {
            require(value in intervals) { "Невідомий інтервал оновлення" }
            preferences.edit().putInt("interval_minutes", value).commit()
        }
    }

    // Returns null when the account or address key is missing. Corrupt dictionary JSON gives a
    // null dictionary instead of an error; isValid then decides the result.
    private fun readBinding(): ConfirmedBinding? {
        val candidate = ConfirmedBinding(
            preferences.getString("account", null) ?: return null,
            preferences.getString("address", null) ?: return null,
            preferences.getString("city", "").orEmpty(),
            runCatching {
                preferences.getString("dictionary", null)
                    ?.let { DictionaryAddress.parse(JSONObject(it)) }
            }.getOrNull(),
        )
        return candidate.takeIf { it.isValid }
    }

    private fun storePrepared(
        editor: SharedPreferences.Editor,
        prepared: PreparedData,
    ) {
        Category.entries.forEach { category ->
            val prefix = key(category)
            val loaded = prepared.categories[category]
            // A category counts as failed when its fetch threw or when the prepared data has no
            // entry for it.
            editor.putBoolean("${prefix}_failed", category in prepared.failures || loaded == null)
            if (category in prepared.failures || loaded == null) {
                editor.putString(
                    "${prefix}_error",
                    prepared.failureReasons[category]?.name ?: SourceFailure.UNREACHABLE.name,
                )
            } else {
                editor.remove("${prefix}_error")
            }
            // Raw data, fetch time and the window dates are written only for categories that
            // loaded, so earlier values stay for the others.
            if (loaded != null) {
                editor
                    .putString(prefix + "_raw", loaded.raw)
                    .putLong(prefix + "_fetched", loaded.snapshot.fetchedAt.toEpochMilli())
                    .putString(prefix + "_from", prepared.from.toString())
                    .putString(prefix + "_to", prepared.to.toString())
            }
        }
    }

    private fun clearCategory(
        editor: SharedPreferences.Editor,
        category: Category,
    ) {
        val prefix = key(category)
        listOf("raw", "fetched", "from", "to", "failed", "error").forEach {
            editor.remove("${prefix}_$it")
        }
    }

    companion object {
        /**
         * The lock lives in the companion, so all repository instances in the process serialize on
         * one monitor.
         */
        private val lock = Any()
        private val intervals = setOf(30, 60, 120)
        /**
         * Every per-category key starts with this prefix, followed by a suffix such as _raw,
         * _fetched, _from, _to, _failed or _error.
         */
        private fun key(category: Category) = "category_${category.selector}"
    }
}

internal data class PreparedCategory(
    val raw: String,
    val snapshot: ua.callatix.widget.core.CategorySnapshot,
)

/**
 * Holds the result of one prepare pass. The account is empty when the data was prepared for a
 * dictionary address.
 */
internal data class PreparedData(
    val account: String,
    val from: LocalDate,
    val to: LocalDate,
    val categories: Map<Category, PreparedCategory>,
    val failures: Set<Category>,
    val dictionary: DictionaryAddress? = null,
    val failureReasons: Map<Category, SourceFailure> = emptyMap(),
)

/**
 * UNBOUND means refresh found no binding; SUPERSEDED means the binding or generation changed while
 * data was being fetched.
 */
internal enum class RefreshResult {
    SUCCESS,
    PARTIAL_FAILURE,
    UNBOUND,
    SUPERSEDED,
}

/**
 * Captured under one lock, so the binding, token and snapshot are consistent with each other.
 */
internal data class BoundSnapshot(
    val binding: ConfirmedBinding,
    val generation: String,
    val snapshot: Snapshot,
)
