/*
 * Decides from timestamps whether cached widget data needs a fetch. dayDemand flags a frame from
 * an earlier calendar day in NEXT_ZONE, once per day. due first enforces a two-minute gap, then
 * checks the frame's age or its upcoming expiry.
 */
package ua.callatix.pwa.parity

import java.time.Instant

import ua.callatix.widget.next.NEXT_ZONE

/** Decides when cached widget frames should be refreshed. */
object WidgetRefreshPolicy {
    private const val MIN_GAP = 2 * 60_000L
    private const val MAX_CACHE_AGE = 5 * 60_000L
    private const val REFRESH_AHEAD = 90_000L

    fun dayDemand(now: Long, frameTime: Long, requestedDay: String?): String? {
        // A frame time that is zero, negative or in the future yields no demand.
        if (frameTime !in 1..now) return null
        val today = Instant.ofEpochMilli(now).atZone(NEXT_ZONE).toLocalDate()
        val frameDay = Instant.ofEpochMilli(frameTime).atZone(NEXT_ZONE).toLocalDate()
        val key = today.toString()
        return key.takeIf { frameDay < today && requestedDay != it }
    }

    fun due(
        now: Long,
        frameTime: Long,
        validUntil: Long?,
        lastRequested: Long,
        pushBacked: Boolean = false,
    ): Boolean {
        val frame = frameTime.takeIf { it in 1..now } ?: 0L
        val requested = lastRequested.takeIf { it in 1..now } ?: 0L
        // For example, with a frame fetched 90 s ago, the result is false whatever the expiry.
        if (now - maxOf(frame, requested) < MIN_GAP) return false
        // Push-backed frames may be 15 minutes old instead of 5. Data expiring within 90 s counts
        // as due.
        return frame == 0L ||
            now - frame >= (if (pushBacked) MAX_CACHE_AGE * 3 else MAX_CACHE_AGE) ||
            validUntil != null && validUntil <= now + REFRESH_AHEAD
    }
}
