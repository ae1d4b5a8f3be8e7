/*
 * Turns one feed article into per-subqueue outage records. article() checks a JSON response and
 * builds an OfficialArticle whose URL is rebuilt from a checked slug. parse() reduces HTML to
 * plain text and requires exactly one date. It groups table rows by subqueue and uses cancellation
 * and correction signals to choose which subqueues to report and whether anything can be imported.
 * It then emits one OfficialDay per subqueue, with Kyiv-time intervals and a SHA-256 fingerprint.
 * Unclear input becomes error strings and verificationFailed days rather than exceptions, except
 * for failures in article() and a non-official sourceUrl.
 */
package ua.callatix.widget

import android.text.Html

import java.io.IOException
import java.net.URI
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.abs

import org.json.JSONObject

import ua.callatix.widget.core.KYIV_ZONE
import ua.callatix.widget.core.OfficialDay
import ua.callatix.widget.core.OfficialFeedSnapshot
import ua.callatix.widget.core.OfficialInterval

/**
 * Character cap on a downloaded body (1024 × 1024); article() applies the same number as a
 * literal.
 */
internal const val MAX_OFFICIAL_RESPONSE = 1_048_576
internal const val OFFICIAL_ORIGIN = "https://www.cherkasyoblenergo.com"

/**
 * The slug must be 1 to 200 chars: a letter or digit, then letters, digits or hyphens. It
 * therefore holds no slash or dot and cannot change the path of the URL built from it; "abc-1"
 * passes, while "-abc" and "a/b" fail.
 */
internal fun officialSlug(value: String): Boolean =
    value.matches(Regex("[a-zA-Z0-9][a-zA-Z0-9-]{0,199}"))

internal fun officialUrl(value: String): Boolean = runCatching {
    val uri = URI(value)
    uri.scheme == "https" &&
        uri.host == "www.cherkasyoblenergo.com" &&
        uri.userInfo == null &&
        uri.port == -1
}.getOrDefault(false)

/**
 * Lowercase hex of the SHA-256 of the string's UTF-8 bytes, always 64 chars.
 */
@Throws(IOException::class, NoSuchAlgorithmException::class)
internal fun officialHash(value: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray())
        .joinToString("") { "%02x".format(it) }

object OfficialScheduleParser {
    /**
     * A month's number is its index in this list plus one.
     */
    private val months = listOf("", "", "", "", "", "", "", "", "", "", "", "")
    private val wordDate = Regex("" + months.joinToString("|") + "", RegexOption.IGNORE_CASE)
    private val numberDate = Regex("")
    private val row = Regex("", RegexOption.IGNORE_CASE)
    private val range = Regex("")
    private val cancellation = Regex("", RegexOption.IGNORE_CASE)
    private val correction = Regex("", RegexOption.IGNORE_CASE)
    private val queueMention = Regex("")
    private val cancellationTimeQualifier = Regex(
        "",
        RegexOption.IGNORE_CASE,
    )
    /**
     * The 12 subqueue keys "1.1", "1.2", … "6.2". The checks rows.size == queues.size mean "every
     * subqueue has a row".
     */
    val queues = (1..6).flatMap { m -> (1..2).map { s -> "$m.$s" } }

    /**
     * Gate for parse(): the title must match the first pattern and must not match the second.
     */
    fun isScheduleTitle(title: String): Boolean =
        Regex("гпв|погодинн[а-яіїєґ]*\\s+відключ", RegexOption.IGNORE_CASE).containsMatchIn(title) &&
            !Regex("", RegexOption.IGNORE_CASE).containsMatchIn(title)

    /**
     * JSON getters throw on missing fields, and a false success flag or a bad slug throws
     * IllegalArgumentException. The timestamp is tried as an instant with Z, then with an offset,
     * then as local Kyiv time. A local time that clocks skip or repeat has zero or two valid
     * offsets and is rejected.
     */
    fun article(raw: String): OfficialArticle {
        require(raw.length <= 1_048_576) { "Завелика публікація" }
        val root = JSONObject(raw)
        require(root.getBoolean("success")) { "Помилка офіційного джерела" }
        val data = root.getJSONObject("data")
        val slug = data.getString("slug")
        require(officialSlug(slug)) { "Некоректне посилання публікації" }
        val timestamp = data.getString("publishedAt")
        val publishedAt = runCatching { Instant.parse(timestamp) }.getOrElse {
            runCatching { OffsetDateTime.parse(timestamp).toInstant() }.getOrElse {
                // Local time without offset is interpreted in Kyiv time and must not be ambiguous
                val local = LocalDateTime.parse(timestamp)
                require(KYIV_ZONE.rules.getValidOffsets(local).size == 1) { "Неоднозначний час публікації" }
                local.atZone(KYIV_ZONE).toInstant()
            }
        }
        // The source URL comes from the checked slug, never from a URL field, so it always points
        // at the official host.
        return OfficialArticle(
            data.optString(""),
            data.getString("title"),
            data.getString("content"),
            publishedAt,
            "https://www.cherkasyoblenergo.com/media/$slug",
        )
    }

    fun parse(article: OfficialArticle, fetchedAt: Instant): OfficialFeedSnapshot {
        // Non-schedule articles give an empty snapshot with no errors, whereas a non-official URL
        // below throws.
        if (!isScheduleTitle(article.title)) return OfficialFeedSnapshot()
        require(officialUrl(article.sourceUrl)) { "Неофіційне джерело" }
        val title = plain(article.title)
        val content = plain(article.content).joinQueueContinuations()
        val publication = article.publishedAt.atZone(KYIV_ZONE).toLocalDate()
        // Dates in the title take precedence, and the content is only searched when the title has
        // none. Zero dates or several distinct dates give one error and no days.
        val dates = dates(title, publication)
            .ifEmpty { dates(content, publication) }
        if (dates.size != 1) return OfficialFeedSnapshot(
            errors = listOf("Не вдалося однозначно визначити дату офіційного графіка"),
        )
        val date = dates.single()
        val rows = linkedMapOf<String, MutableList<MatchResult>>()
        // Rows are keyed "group1.group2". A subqueue listed twice keeps both matches and later
        // fails its single-row check.
        row.findAll(content).forEach { rows.getOrPut("${it.groupValues[1]}.${it.groupValues[2]}") { mutableListOf() }.add(it) }
        // Subqueues named in the title always count. Those named in the content count only when
        // the content also matches the (під)?черг pattern.
        var targetQueues = queueMention.findAll(title).map { "${it.groupValues[1]}.${it.groupValues[2]}" }.toSet() +
            if (Regex("""(?:під)?черг""", RegexOption.IGNORE_CASE).containsMatchIn(content)) {
                queueMention.findAll(content).map { "${it.groupValues[1]}.${it.groupValues[2]}" }.toSet()
            } else emptySet()
        // Row lines are left out, so cancellation words inside a row's own text do not count as
        // article-wide context.
        val narrative = content.lines().filterNot { row.matches(it) }.joinToString("\n")
        val wholeContext = "$title\n$narrative"
        val dayCancelled = cancellation.containsMatchIn(wholeContext) &&
            Regex("", RegexOption.IGNORE_CASE).containsMatchIn(wholeContext)
        val timedCancellation = cancellation.containsMatchIn(wholeContext) && cancellationTimeQualifier.containsMatchIn(wholeContext)
        // The title announces a cancellation while at least one row carries something other than a
        // cancellation.
        val cancelledRow = cancellation.containsMatchIn(title) &&
            rows.values.flatten().any { !cancellation.matches(it.groupValues[3].trim().trimEnd(*charArrayOf())) }
        // Each of the two branches requires that no day-wide or timed cancellation was detected.
        // The first needs a cancelling title without conflicting rows; the second needs no rows at
        // all and a cancelling content that does not match the extra pattern.
        val titleCancellationIsSemantic = !dayCancelled && !timedCancellation && ((
            cancellation.containsMatchIn(title) &&
                !cancelledRow
        ) || (
            rows.isEmpty() &&
                cancellation.containsMatchIn(content) &&
                !Regex("").containsMatchIn(content)
        ))
        val correctionContext = correction.containsMatchIn(title) ||
            Regex("").containsMatchIn(content)
        val ambiguousTimedCancellation = timedCancellation
        // Order matters. A semantic cancellation keeps the named subqueues, or all 12 if none are
        // named. A timed cancellation keeps the named subqueues. A full table takes all 12. A
        // partial table in a correction takes only its own rows. Anything else reports all 12,
        // which then fail.
        if (titleCancellationIsSemantic) targetQueues = targetQueues.ifEmpty { queues.toSet() }
        else if (ambiguousTimedCancellation && targetQueues.isNotEmpty()) Unit
        else if (rows.size == queues.size) targetQueues = queues.toSet()
        else if (rows.isNotEmpty() && correctionContext) targetQueues = rows.keys
        else targetQueues = queues.toSet()
        // When true, every day fails. For example, 5 rows with no correction marks all 12
        // subqueues as failed, while the same 5 rows in a correction are checked one by one.
        val noImportableSource = dayCancelled || timedCancellation || cancelledRow ||
            (
                !titleCancellationIsSemantic &&
                    rows.size != queues.size &&
                    (rows.isEmpty() || !correctionContext)
                )
        val errors = ArrayList<String>()
        val days = targetQueues.map { queue ->
            val matches = rows[queue].orEmpty()
            // Exactly one row is required, since duplicates give null here and count as a failure.
            val match = matches.singleOrNull()
            val text = match?.groupValues?.get(3).orEmpty()
            val cancelled = titleCancellationIsSemantic ||
                matches.size == 1 && cancellation.matches(text.trim().trimEnd(*charArrayOf()))
            val intervals = if (cancelled) emptyList() else parseIntervals(date, text)
            val rowFailure = noImportableSource ||
                !cancelled && (matches.size != 1 || intervals == null)
            if (rowFailure) errors += "Не вдалося перевірити графік на $date для підчерги $queue"
            val safeIntervals = (if (rowFailure) emptyList() else intervals).orEmpty()
            // On success the hash covers normalised intervals, so the same times written
            // differently give the same fingerprint. On failure it covers the raw row text.
            val sourceText = if (rowFailure) text else safeIntervals.joinToString(", ") { "${it.start}/${it.end}" }
            OfficialDay(
                date = date,
                queue = queue,
                intervals = safeIntervals,
                publishedAt = article.publishedAt,
                fetchedAt = fetchedAt,
                sourceUrl = article.sourceUrl,
                sourceHash = officialHash("$date|$queue|$cancelled|$rowFailure|$sourceText"),
                cancelled = cancelled && !rowFailure,
                verificationFailed = rowFailure,
            )
        }
        // verifiedAt is set even when some days failed.
        return OfficialFeedSnapshot(days = days, verifiedAt = fetchedAt, errors = errors)
    }

    /**
     * The linked set keeps first-seen order and merges repeats, so the same date written twice
     * still counts as one date.
     */
    internal fun dates(text: String, publication: LocalDate): Set<LocalDate> {
        val result = linkedSetOf<LocalDate>()
        numberDate.findAll(text).forEach {
            runCatching {
                // Groups are day, month, year. Impossible dates such as 31.02 throw inside
                // runCatching and are skipped.
                result += LocalDate.of(it.groupValues[3].toInt(), it.groupValues[2].toInt(), it.groupValues[1].toInt())
            }
        }
        wordDate.findAll(text).forEach { match ->
            val day = match.groupValues[1].toInt()
            val month = months.indexOf(match.groupValues[2].lowercase(Locale.ROOT)) + 1
            val explicitYear = match.groupValues[3].toIntOrNull()
            // Without an explicit year, pick the candidate closest to the publication date
            val years = explicitYear?.let { listOf(it) } ?: listOf(publication.year - 1, publication.year, publication.year + 1)
            val candidate = years.mapNotNull { runCatching { LocalDate.of(it, month, day) }.getOrNull() }
                .minByOrNull { abs(ChronoUnit.DAYS.between(publication, it)) }
            // A date without a year is kept only if it lies within 183 days of publication. For
            // example, an early-January day in a late-December article resolves to the following
            // year.
            if (candidate != null && (explicitYear != null || abs(ChronoUnit.DAYS.between(publication, candidate)) <= 183)) result += candidate
        }
        return result
    }

    private fun parseIntervals(date: LocalDate, text: String): List<OfficialInterval>? {
        val matches = range.findAll(text).toList()
        // Any failure returns null, and the caller then marks the row as failed. Rows need between
        // 1 and 24 ranges, and the text left after removing them must wholly match a further
        // pattern.
        if (matches.isEmpty() || matches.size > 24) return null
        val rest = range.replace(text, "")
        if (!Regex("").matches(rest)) return null
        val boundaries = matches.map { match ->
            val values = match.groupValues.drop(1).map(String::toInt)
            // Groups are start hour, start minute, end hour, end minute. An end hour of 24 is
            // allowed only as 24:00, so 22:00–24:00 becomes minutes 1320 to 1440.
            if (values[0] !in 0..23 || values[1] !in 0..59 || values[2] !in 0..24 || values[3] !in 0..59 ||
                values[2] == 24 && values[3] != 0
            ) return null
            val start = values[0] * 60 + values[1]
            val end = values[2] * 60 + values[3]
            // Zero-length ranges and ranges that cross midnight, such as 23:00–01:00, are
            // rejected.
            if (end <= start) return null
            start to end
        }.sortedBy { it.first }
        // Overlapping ranges are rejected, adjacent ones are merged
        val amount = ArrayList<Pair<Int, Int>>()
        for (boundary in boundaries) {
            val previous = amount.lastOrNull()
            when {
                // 08:00–10:00 with 09:00–11:00 overlaps and rejects the row. 08:00–10:00 with
                // 10:00–12:00 merges into minutes 480 to 720.
                previous != null && boundary.first < previous.second -> return null
                previous != null && boundary.first == previous.second ->
                    amount[amount.lastIndex] = previous.first to boundary.second
                else -> amount += boundary
            }
        }
        // The return null inside this inline map leaves parseIntervals itself, so one
        // unconvertible boundary rejects every interval.
        return amount.map { (start, end) ->
            val startInstant = civilInstant(date, start) ?: return null
            val endInstant = civilInstant(date, end) ?: return null
            if (startInstant >= endInstant) return null
            OfficialInterval(startInstant, endInstant)
        }
    }

    /**
     * The minute counts from midnight, so 1440 becomes the next day's midnight. A local time in a
     * clock-change gap or overlap returns null.
     */
    private fun civilInstant(date: LocalDate, minute: Int): Instant? {
        val local = date.atStartOfDay().plusMinutes(minute.toLong())
        if (KYIV_ZONE.rules.getValidOffsets(local).size != 1) return null
        return local.atZone(KYIV_ZONE).toInstant()
    }

    // Appends continuation lines to the preceding queue row
    private fun String.joinQueueContinuations(): String {
        val joined = mutableListOf<String>()
        // Blank lines are dropped first, so a continuation line still attaches across a blank
        // line. Chaining continues only while the merged line still matches row.
        lines().filter { it.isNotBlank() }.forEach { line ->
            if (Regex("").containsMatchIn(line)) {
                val last = joined.lastOrNull()
                if (last != null && row.matches(last)) {
                    joined[joined.lastIndex] = "${last.trimEnd(',', ';', ' ')}, ${line.trimStart(',', ';', ' ')}"
                    return@forEach
                }
            }
            joined += line
        }
        return joined.joinToString("\n")
    }

    /**
     * Script and style blocks are removed with their contents before conversion. No-break and
     * narrow no-break spaces become plain spaces, and carriage returns become line breaks. Each
     * line is then trimmed, so the row regexes see clean lines.
     */
    internal fun plain(html: String): String = Html.fromHtml(
        html.replace(Regex("""(?is)<(script|style)\b[^>]*>.*?</\1>"""), "").replace(Regex(""), " ").replace(Regex(""), ""),
        Html.FROM_HTML_MODE_LEGACY,
    ).toString().replace('\u00A0', ' ').replace('\u202F', ' ').replace('\r', '\n')
        .lines().joinToString("\n") { it.replace(Regex(""), " ").trim() }.trim()
}
