/*
 * Fetches the public and private message feeds and caches each raw document in shared preferences.
 * It also keeps one JSON record of per-id state: receipt time, fingerprint, and the viewed and
 * posted flags. refresh runs both sources, each throttled by its own MessageFetchGate, while
 * visible re-parses the caches on each call. The state record is read and written under lock, and
 * fetchLock keeps refreshes from overlapping.
 */
package ua.callatix.widget

import android.content.Context
import java.time.Duration
import java.time.Instant
import org.json.JSONObject

internal class RemoteMessageRepository(
    context: Context,
    private val publicSource: (String?) -> MessageResponse = {
        MessageHttp.get("https://messages.example/callatix/android-messages.json", it)
    },
    private val privateSource: PrivateMessageSource = PrivateMessageSource { id, proof, version ->
        RegistryClient(context).messages(id, proof, version).toString()
    },
    private val now: () -> Instant = Instant::now,
    private val installed: Long = AppUpdateRepository.installedCode(context),
) {
    companion object {
        internal val lock = Any()
        private val fetchLock = Any()
    }
    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences("callatix_remote_messages", Context.MODE_PRIVATE)
    private val identity = MessageInstallation(app)

    // The gate's preference keys are prefixed with the source name, so public and private backoff
    // are tracked separately.
    private fun gate(source: String) = MessageFetchGate(prefs, now, "$source:")

    fun refresh(): List<MessageRefresh> = synchronized(fetchLock) {
        listOf(refreshSource("public"), refreshSource("private"))
    }

    private fun refreshSource(source: String): MessageRefresh {
        val gate = gate(source)
        if (!gate.due()) return gate.waiting()
        gate.begin()
        return try {
            val fetched = if (source == "public") {
                publicSource(prefs.getString("etag", null))
            } else try {
                // The private source returns a body directly, so it is wrapped as a 200; its HTTP
                // failures are rethrown as MessageHttpError carrying status and retry delay.
                MessageResponse(200, privateSource.fetch(identity.id(), identity.proof(), installed))
            } catch (error: SupabaseHttpFailure) {
                throw MessageHttpError(error.status, error.retryAfter)
            }
            // 304 means the cached public document is still current.
            val response = when (fetched.status) {
                200 -> fetched.body
                // A 304 with no stored copy throws, which falls to the catch and is reported
                // through gate.failure.
                304 -> prefs.getString("public:cache", null) ?: error("304 without cache")
                else -> throw MessageHttpError(fetched.status)
            }
            val messages = RemoteMessageSchema.parse(response, privateFeed = source == "private")
            synchronized(lock) {
                val states = states()
                messages.forEach { message ->
                    val old = states.optJSONObject(message.id)
                    // A known id whose fingerprint differs throws here, which aborts the whole
                    // refresh before anything is saved; new ids get a fresh state, and existing
                    // ones keep theirs.
                    require(old == null || old.optString("fingerprint") == message.fingerprint()) { "Failed requirement." }
                    if (old == null) {
                        states.put(message.id, JSONObject().put("received", now().toEpochMilli())
                            .put("fingerprint", message.fingerprint()).put("viewed", false).put("posted", false))
                    }
                }
                gate.success(prefs.edit().putString("$source:cache", response)
                    .putString("states", states.toString())
                    .also {
                        // The etag changes only after a full public download; a 200 without one
                        // removes it, so null is sent next time.
                        if (source == "public" && fetched.status == 200) {
                            fetched.etag?.let { etag -> it.putString("etag", etag) }
                                ?: it.remove("etag")
                        }
                    })
            }
        } catch (e: Exception) {
            gate.failure(e)
        }
    }

    private fun states(): JSONObject =
        runCatching { JSONObject(prefs.getString("states", "{}")!!) }.getOrElse { JSONObject() }

    fun visible(): List<RemoteMessage> = synchronized(lock) {
        val messages = listOf("public", "private").flatMap {
            // A missing or unparsable cache contributes no messages rather than failing the call.
            runCatching { RemoteMessageSchema.parse(prefs.getString("$it:cache", "{}")!!, privateFeed = it == "private") }
                .getOrDefault(emptyList())
        }.filter { it.visible(now(), installed, identity.id()) }
        // distinctBy keeps the first copy, so a public message wins over a private one with the
        // same id, and results are listed newest first.
        messages.distinctBy { it.id }.sortedByDescending { it.published }
    }

    fun viewed(id: String): Boolean = synchronized(lock) {
        states().optJSONObject(id)?.optBoolean("viewed") == true
    }

    fun posted(id: String): Boolean = synchronized(lock) {
        states().optJSONObject(id)?.optBoolean("posted") == true
    }

    fun markViewed(id: String) = mark(id, "viewed")

    fun markPosted(id: String) = mark(id, "posted")

    private fun mark(id: String, key: String) = synchronized(lock) {
        val states = states()
        val state = states.optJSONObject(id)
        // Unknown ids and flags that are already set cause no write; a failed commit throws
        // IllegalStateException.
        if (state != null && !state.optBoolean(key)) {
            state.put(key, true)
            check(prefs.edit().putString("states", states.toString()).commit())
        }
    }

    fun receivedAt(id: String): Long? = synchronized(lock) {
        // Returns null for an id never received, and 0 if the record lacks a receipt time.
        states().optJSONObject(id)?.optLong("received", 0)
    }

    fun remainingLifetime(message: RemoteMessage): Long {
        val end = minOf(message.expires, message.published.plusSeconds(604800L))
        // Floors the result at 1 ms, so a message already past its end yields 1 rather than zero
        // or a negative value.
        return Duration.between(now(), end).toMillis().coerceAtLeast(1)
    }
}
