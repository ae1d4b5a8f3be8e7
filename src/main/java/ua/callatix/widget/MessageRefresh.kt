/*
 * Fetch outcome: success, retry allowed, next attempt in epoch milliseconds, and whether a fetch
 * ran.
 */
package ua.callatix.widget

internal data class MessageRefresh(
    val successful: Boolean, val retry: Boolean = false,
    val nextAttempt: Long = 0L, val attempted: Boolean = false,
)
