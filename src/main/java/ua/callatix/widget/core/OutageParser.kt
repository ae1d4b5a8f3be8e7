/*
 * Turns one operator JSON response into a CategorySnapshot for a single category. parse rejects
 * responses that carry an error field or lack DISCONNECTIONS, reads the optional check time,
 * builds an Outage for each disconnection that is not cancelled, and collects the distinct queue
 * labels. Every timestamp goes through parseTime, which finds a time-and-date pattern, even inside
 * HTML, and resolves it in KYIV_ZONE. All failures reach the caller as IllegalArgumentException.
 */
package ua.callatix.widget.core

import java.time.Instant
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object OutageParser {
    /**
     * Finds the pattern anywhere in a longer string, and any run of whitespace may separate time
     * and date.
     */
    private val datePattern = Regex("""\d{2}:\d{2}\s+\d{2}\.\d{2}\.\d{4}""")
    /**
     * STRICT resolution rejects impossible values, such as hour 24 or day 31 in a 30-day month,
     * instead of rolling them over.
     */
    private val formatter = DateTimeFormatter.ofPattern("HH:mm dd.MM.uuuu", Locale.ROOT)
        .withResolverStyle(ResolverStyle.STRICT)

    @Throws(JSONException::class)
    fun parse(
        json: String,
        category: Category,
        fetchedAt: Instant = Instant.now(),
    ): CategorySnapshot {
        return try {
            val root = JSONObject(json)
            // An error key fails the parse only when it is present, not null and not blank. The
            // lowercase and uppercase spellings are checked separately.
            require(root.has("error").not() || root.isNull("error") || root.optString("error").isBlank()) {
                "Сервер повернув помилку"
            }
            require(root.has("ERROR").not() || root.isNull("ERROR") || root.optString("ERROR").isBlank()) {
                "Сервер повернув помилку"
            }
            require(root.has("DISCONNECTIONS")) { "У відповіді немає переліку відключень" }

            // A null or blank DATETIME leaves checkedAt null. A non-empty value that parseTime
            // cannot read aborts the whole parse.
            val checkedAt = (if (root.isNull("DATETIME")) "" else root.optString("DATETIME", "").trim())
                .takeIf { it.isNotEmpty() }
                ?.let(::parseTime)
            val outages = objects(root.get("DISCONNECTIONS"))
                .mapNotNull { item ->
                    val state = item.optString("STATE_CHAR", "").trim()
                    // Cancelled entries are dropped before their dates are read, so a malformed
                    // date on a cancelled entry causes no failure.
                    if (state.isCancelled()) return@mapNotNull null
                    val start = parseTime(item.optString("DATE_START", ""))
                    val stop = item.optString("DATE_STOP", "").trim()
                    // DATE_TIME is preferred, with DATE_STOP as the fallback. The end is the first
                    // pattern match after stripping HTML, and stays null when there is no match.
                    val detail = (if (item.isNull("DATE_TIME")) "" else item.optString("DATE_TIME", "").trim())
                        .ifBlank { stop }
                    val visibleDetail = detail.stripHtml()
                    val end = datePattern.find(visibleDetail)?.value?.let(::parseTime)
                    require(end == null || end > start) { "Некоректний інтервал відключення" }
                    // isConfirmed is true when the visible detail text contains "план", in any
                    // case.
                    Outage(
                        category = category,
                        start = start,
                        end = end,
                        isConfirmed = visibleDetail.contains("план", ignoreCase = true),
                        statusCode = state,
                        disconnectType = item.optString("DISCONN_TYPE", category.label)
                            .ifBlank { category.label },
                    )
                }
                .distinct()
                .sortedBy { it.start }

            // Queue labels are trimmed, and blank labels and duplicates are dropped. An absent or
            // null key gives an empty list.
            val queues = if (root.has("DISCONN_QUEUQ") && !root.isNull("DISCONN_QUEUQ")) {
                objects(root.get("DISCONN_QUEUQ")).map { it.optString("QUEUE_INFO", "").trim() }
                    .filter { it.isNotBlank() }
                    .distinct()
            } else {
                emptyList()
            }

            CategorySnapshot(category, checkedAt, fetchedAt, outages, queues)
        } catch (error: IllegalArgumentException) {
            // Require failures and errors from parseTime and objects pass through unchanged, so
            // their specific messages survive. Any other exception, such as JSONException or
            // DateTimeParseException, is wrapped in a generic one below.
            throw error
        } catch (error: Exception) {
            throw IllegalArgumentException("Не вдалося прочитати відповідь оператора", error)
        }
    }

    fun parseTime(value: String): Instant {
        val normalized = datePattern.find(value.stripHtml())?.value
            ?.replace(Regex("""\s+"""), " ")
            ?: throw IllegalArgumentException("Невідомий формат часу")
        val local = LocalDateTime.parse(normalized, formatter)
        // A spring-forward gap gives zero offsets and an autumn overlap gives two. Both cases are
        // rejected, so each accepted local time maps to exactly one instant.
        val offsets = KYIV_ZONE.rules.getValidOffsets(local)
        require(offsets.size == 1) { "Час неоднозначний через перехід годинника" }
        return local.atOffset(offsets.single()).toInstant()
    }

    /**
     * Accepts either an array or an object whose values are the entries. Any element that is not
     * an object throws.
     */
    private fun objects(value: Any): List<JSONObject> {
        return when (value) {
            is JSONArray -> (0 until value.length()).map {
                value.optJSONObject(it) ?: throw IllegalArgumentException("Некоректний запис відключення")
            }
            is JSONObject -> value.keys().asSequence().map {
                value.optJSONObject(it) ?: throw IllegalArgumentException("Некоректний запис відключення")
            }.toList()
            else -> throw IllegalArgumentException("Некоректний перелік відключень")
        }
    }

    /**
     * Case-insensitive substring match, so "Скасовано" and "CANCELLED" both count as cancelled.
     */
    private fun String.isCancelled(): Boolean = listOf("скасован", "відмін", "cancelled", "canceled")
        .any { contains(it, ignoreCase = true) }

    /**
     * Tags become spaces, not empty strings, so "10:00<br>text" does not fuse into "10:00text".
     */
    private fun String.stripHtml(): String = replace(Regex("<[^>]*>"), " ")
        .replace("&nbsp;", " ")
        .replace("&#160;", " ")
        .trim()
}
