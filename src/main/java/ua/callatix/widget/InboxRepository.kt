/*
 * Stores locally derived inbox changes as JSON in shared preferences and merges them with
 * OfficialScheduleRepository's changes; read marks and clears go to both stores. Recording a
 * snapshot adds one entry for each emergency event that is still running. It adds another once
 * data fetches have failed for two hours, and it remembers digests so that repeated snapshots add
 * nothing new. Every read and save trims the history through InboxHistory.recent, and stored data
 * is touched under one shared lock.
 */
package ua.callatix.widget

import android.content.Context
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import ua.callatix.widget.core.Category
import ua.callatix.widget.core.InboxHistory
import ua.callatix.widget.core.KYIV_ZONE
import ua.callatix.widget.core.OfficialChange
import ua.callatix.widget.core.Snapshot

class InboxRepository(context: Context, private val now: () -> Instant = Instant::now) {
    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences("callatix_inbox", Context.MODE_PRIVATE)
    private val official = OfficialScheduleRepository(app, now = now)

    fun changes() = synchronized(lock) { (official.changes() + read()).sortedWith(InboxHistory.newestFirst) }

    fun markRead(id: String) = synchronized(lock) {
        official.markRead(id)
        save(read().map { if (it.id == id) it.copy(read = true) else it })
    }

    fun markAllRead(queue: String) = synchronized(lock) {
        official.markAllRead(queue)
        save(read().map { if (it.queue == queue) it.copy(read = true) else it })
    }

    /**
     * Only entries of this queue that are already read are dropped; unread entries stay.
     */
    fun clearRead(queue: String) = synchronized(lock) {
        official.clearRead(queue)
        save(read().filterNot { it.queue == queue && it.read })
    }

    /**
     * Wipes every key in this store, including the history, the observed digests and the failure
     * start, but leaves the official store untouched.
     */
    fun clearLocal() {
        synchronized(lock) {
            prefs.edit().clear().commit()
        }
    }

    /**
     * The snapshot is not recorded directly; it goes through OutageRepository.withCurrentBinding
     * with the state's generation.
     */
    fun record(state: BoundSnapshot, now: Instant = this.now()) {
        OutageRepository(app).withCurrentBinding(state.generation) { recordLegacy(state.snapshot, now) }
    }

    private fun recordLegacy(snapshot: Snapshot, now: Instant) = synchronized(lock) {
        // Without a queue label nothing is recorded, and the failure timer is left as it is.
        val queue = snapshot.queueLabel() ?: return@synchronized
        val today = now.atZone(KYIV_ZONE).toLocalDate()
        val changes = read().toMutableList()
        val observed = prefs.getStringSet("observed", emptySet()).orEmpty().toMutableSet()
        snapshot.allEvents().filter {
            it.category == Category.EMERGENCY && (it.end == null || it.end > now)
        }.forEach { event ->
            val digest = "${event.start}:${event.end}:${event.status}:${event.plannedEnd}".let {
                "local:${hash(it)}"
            }
            if (digest !in observed) {
                val date = event.start.atZone(KYIV_ZONE).toLocalDate()
                val end = event.end?.let { "–${Presentation.time(it)}" } ?: " · завершення уточнюється"
                changes += OfficialChange(
                    id = digest,
                    date = date,
                    queue = queue,
                    at = now,
                    kind = "emergency",
                    title = "Аварійне відключення · ${Presentation.time(event.start)}$end",
                    sourceUrl = "https://www.cherkasyoblenergo.com/off",
                    revision = "${event.start}:${event.end}:${event.status}:${event.plannedEnd}",
                )
            }
            observed += digest
        }
        // A successful snapshot clears failed_since, so the next failure streak gets a new start
        // and a new digest.
        if (snapshot.feedFailed || snapshot.failures.isNotEmpty()) {
            val since = prefs.getLong("failed_since", 0)
            // A stored 0 means there is no failure streak, and the first failing snapshot stores
            // now as its start.
            val start = if (since == 0L) now.also {
                prefs.edit().putLong("failed_since", it.toEpochMilli()).commit()
            } else Instant.ofEpochMilli(since)
            // For example, with failures since 10:00, a record at 11:00 adds nothing and one at
            // 12:05 adds the entry. Later records find its digest already observed.
            if (Duration.between(start, now) >= Duration.ofHours(2)) {
                val digest = "unavailable:${start.toEpochMilli()}"
                if (digest !in observed) changes += OfficialChange(
                    digest, today, queue, now, "unavailable",
                    "Оновлення даних тривалий час недоступне. Спробуємо пізніше.",
                    "https://www.cherkasyoblenergo.com/off",
                    digest,
                )
                observed += digest
            }
        } else prefs.edit().remove("failed_since").commit()
        // Caps the remembered digests at 300 entries before saving the new history.
        prefs.edit().putStringSet("observed", observed.toList().takeLast(300).toSet()).commit()
        save(changes)
    }

    private fun read(): List<OfficialChange> {
        val loaded = runCatching {
            // Any parse failure discards the whole stored history, and at most the first 100
            // entries are read.
            val array = JSONArray(prefs.getString("history", "[]"))
            val count = minOf(array.length(), 100)
            List(count) { index ->
                val item = array.getJSONObject(index)
                OfficialChange(
                    item.getString("id"), LocalDate.parse(item.getString("date")),
                    item.getString("queue"), Instant.parse(item.getString("at")),
                    item.getString("kind"), item.getString("title"), item.getString("source"),
                    item.getString("revision"), item.optBoolean("read"),
                )
            }
        }.getOrDefault(emptyList())
        // Entries that InboxHistory.recent drops are written back out at once.
        val recent = InboxHistory.recent(loaded, now())
        if (recent != loaded) save(recent)
        return recent
    }

    private fun save(values: List<OfficialChange>) {
        val array = JSONArray()
        // Values are filtered through InboxHistory.recent again before writing, so stale entries
        // never reach storage.
        InboxHistory.recent(values, now()).forEach {
            array.put(
                JSONObject()
                    .put("id", it.id).put("date", it.date).put("queue", it.queue)
                    .put("at", it.at).put("kind", it.kind).put("title", it.title)
                    .put("source", it.sourceUrl).put("revision", it.revision).put("read", it.read),
            )
        }
        prefs.edit().putString("history", array.toString()).commit()
    }

    private fun hash(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * The lock is held in the companion, so every instance in the process shares it.
     */
    companion object { private val lock = Any() }
}
