/*
 * Holds the pure rules for review prompts. visit folds one resume into a new Usage, and eligible
 * checks that Usage against the clock, while the caller does the storage.
 */
package ua.callatix.pwa.parity

/** Usage-based limits for in-app review prompts. */
internal object InAppReviewPolicy {
    const val DAY = 86_400_000L
    const val SESSION_GAP = 30 * 60_000L
    data class Usage(
        val firstUse: Long = 0,
        val lastUse: Long = 0,
        val uses: Int = 0,
        val days: Set<String> = emptySet(),
        val lastAttempt: Long = 0,
    )

    fun eligible(usage: Usage, now: Long) = with(usage) {
        /**
         * For example, a first use 8 days ago with 5 uses over 3 days and no attempt yet gives
         * true.
         */
        firstUse > 0 && now >= lastUse && now >= firstUse && now - firstUse >= 7 * DAY &&
            uses >= 5 && days.size >= 3 &&
            (lastAttempt == 0L || (now >= lastAttempt && now - lastAttempt >= 90 * DAY))
    }

    fun visit(old: Usage, now: Long, day: String): Usage = with(old) {
        // A clock that runs backwards or a malformed day leaves the usage unchanged.
        if (now <= 0 || now < lastUse || !Regex("""\d{4}-\d{2}-\d{2}""").matches(day)) return this
        // A resume within 30 minutes counts as the same session. Uses caps at 5, which is the
        // threshold in eligible.
        if (firstUse > 0 && now - lastUse < SESSION_GAP) return this
        copy(
            firstUse = firstUse.takeIf { it > 0 } ?: now,
            lastUse = now,
            uses = (uses.coerceAtLeast(0) + 1).coerceAtMost(5),
            days = setOf(day).plus(days).toSet(),
        )
    }
}
