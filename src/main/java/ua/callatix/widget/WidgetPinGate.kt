/*
 * Tracks pin requests per variant with random tokens. begin hands out a token, finish clears it
 * only for the matching holder, and expiry runs lazily inside begin and isPending.
 */
package ua.callatix.widget

import java.util.UUID

/**
 * Keeps at most one pending pin request per widget variant (compact or not).
 * Requests expire two minutes after they began.
 */
class WidgetPinGate {
    data class Request(val at: Long, val token: String)
    private val pending = mutableMapOf<Boolean, Request>()

    /**
     * Keeps an entry only while 0 <= now - at < 120000, so a request begun at 1000 is dropped at
     * 121000, and a clock reading earlier than at drops it too.
     */
    private fun expire(now: Long) = pending.entries.removeAll { (now - it.value.at) !in 0L..<120_000L }

    @Synchronized fun begin(compact: Boolean, now: Long): String? {
        expire(now); if (compact in pending) return null
        val token = UUID.randomUUID().toString(); pending[compact] = Request(now, token); return token
    }

    /** Clears only a pin request this token still owns. */
    @Synchronized fun finish(compact: Boolean, token: String): Boolean =
        if (pending[compact]?.token == token) { pending.remove(compact); true } else false

    /** Drops every pending request. */
    @Synchronized fun launcherReturned() { pending.clear() }

    @Synchronized fun isPending(compact: Boolean, now: Long): Boolean { expire(now); return compact in pending }
    /**
     * Runs no expiry, so a stale request still counts until begin or isPending is called.
     */
    @Synchronized fun hasPending(): Boolean = pending.isNotEmpty()
}
