/*
 * Decides when remote messages may be fetched and records each fetch's outcome in
 * SharedPreferences under keys starting with prefix. due() first obeys a stored retry time, and
 * otherwise allows one fetch a day after the last success. begin() stamps the attempt, and
 * success() or failure() then write the result and return a MessageRefresh. Retryable failures
 * back off through 1, 5, 30 and 120 minutes, then fall back to a day. A Retry-After value can only
 * push the next attempt later.
 */
package ua.callatix.widget

import android.content.SharedPreferences
import java.io.IOException
import java.time.Instant
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.max

internal class MessageFetchGate(private val prefs: SharedPreferences, private val now: () -> Instant, private val prefix: String = "") {
    private fun key(name: String) = prefix + name
    fun attemptedAt() = prefs.getLong(key("attempt"), 0L)
    fun succeededAt() = prefs.getLong(key("success"), 0L)
    fun failed() = prefs.getBoolean(key("failed"), false)

    fun due(): Boolean {
        val current = now().toEpochMilli()
        val retryAt = prefs.getLong(key("retry_at"), 0L)
        // Only failure() sets retry_at and success() removes it, so while a failure is pending the
        // daily rule is skipped.
        if (retryAt > 0L) return current >= retryAt
        val latest = succeededAt()
        return latest == 0L || (current - latest) >= DAY
    }

    fun waiting() = MessageRefresh(!failed(), failed() && prefs.getBoolean(key("retryable"), false), prefs.getLong(key("retry_at"), 0L))
    fun begin() = check(prefs.edit().putLong(key("attempt"), now().toEpochMilli()).commit())

    /**
     * Takes the caller's editor so that any edits already queued on it commit in the same commit
     * as these keys.
     */
    fun success(editor: SharedPreferences.Editor): MessageRefresh {
        check(editor.putLong(key("success"), now().toEpochMilli())
            .putBoolean(key("failed"), false).remove(key("retry_at"))
            .remove(key("retryable")).remove(key("failures")).commit())
        return MessageRefresh(true, attempted = true)
    }

    fun failure(error: Exception): MessageRefresh {
        val current = now().toEpochMilli()
        // Network errors, timeouts, rate limits and server errors may be retried with backoff
        val retryable = error is IOException &&
            (error !is MessageHttpError || error.status == 429 || error.status == 408 || error.status in 500..599)
        // The failure streak restarts once a non-retryable wait has passed
        val failuresBefore = if (prefs.getLong(key("retry_at"), 0L) > current || prefs.getBoolean(key("retryable"), false)) prefs.getInt(key("failures"), 0) else 0
        val failures = failuresBefore + 1
        // Example: a third retryable failure in a row has failuresBefore 2 and waits DELAYS[2],
        // which is 30 minutes. A fifth one is past the four entries and waits a day.
        val delay = if (retryable && failures <= DELAYS.size) DELAYS[failuresBefore] else DAY
        // retryAfter yields 0 for unparseable values, so max then keeps the backoff delay.
        val requested = (error as? MessageHttpError)?.retryAfter?.let { retryAfter(it, now()) } ?: 0L
        val nextAttempt = max(current + delay, requested)
        check(prefs.edit().putBoolean(key("failed"), true).putInt(key("failures"), failures)
            .putBoolean(key("retryable"), retryable).putLong(key("retry_at"), nextAttempt).commit())
        return MessageRefresh(false, retryable, nextAttempt, true)
    }

    companion object {
        const val DAY = 24 * 60 * 60 * 1000L
        private val DELAYS = longArrayOf(60_000L, 5 * 60_000L, 30 * 60_000L, 2 * 60 * 60_000L)

        /**
         * Reads the value either as whole seconds added to now or as an RFC 1123 date. Negative,
         * overflowing, unparseable or pre-epoch values yield 0.
         */
        internal fun retryAfter(value: String, now: Instant) = runCatching {
            value.trim().toLongOrNull()?.let {
                require(it >= 0)
                Math.addExact(now.toEpochMilli(), Math.multiplyExact(it, 1_000L))
            } ?: ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli()
        }.getOrDefault(0L).coerceAtLeast(0L)
    }
}
