/*
 * Extracts power-outage notices from an official article that names the Cherkasy region. The title
 * and content are reduced to plain text, and the body is split into sentences. Keyword regexes
 * filter each sentence, and each surviving one yields at most one EmergencyNotice with a start
 * time, an optional end time and a set of queues. A date from the title, else the body, else the
 * publication day backs sentences that carry no date of their own. Afterwards, hourly notices
 * still timed at publication take the first active emergency time, and the list is returned only
 * if it holds an emergency notice or the title passes isCandidate.
 */
package ua.callatix.widget

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import ua.callatix.widget.core.EmergencyNotice
import ua.callatix.widget.core.HourlyValidity
import ua.callatix.widget.core.KYIV_ZONE

object EmergencyParser {
    private val emergency = Regex(
        "\\bгав\\b|(?:графік[а-яіїєґ]*\\s+)?аварійн[а-яіїєґ]*\\s+відключ",
        RegexOption.IGNORE_CASE,
    )
    private val hourly =
        Regex("\\bгпв\\b|погодинн[а-яіїєґ]*\\s+(?:графік|відключ)", RegexOption.IGNORE_CASE)
    private val conditional = Regex(
        "якщо|у разі|можуть|можлив|ймовір|за потреби|під час|що таке|чому|не скасован|не припинен",
        RegexOption.IGNORE_CASE,
    )
    private val stopped = Regex(
        "скасовано|скасовані|припинено|припинені|не діють|не діє|" +
            "не застосовуються|не застосовується|призупинено|призупинені",
        RegexOption.IGNORE_CASE,
    )
    private val started = Regex(
        "застосован[оі]|застосовуються|застосовується|введен[оі]|діють|діє|" +
            "продовжують діяти|продовжує діяти|відновлено|відновлені",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Captures hour and minute in groups 1 and 2 after a preposition at the start or after
     * whitespace; the hour range is not checked here but in at().
     */
    private val clock =
        Regex("(?:^|\\s)(?:з|із|о|від)\\s*(\\d{1,2}):(\\d{2})")
    private val endClock = Regex("\\bдо\\s*(\\d{1,2}):(\\d{2})")
    private val foreign = Regex(
        "київ|харків|одес|полтав|сумсь|дніпр|львів|житомир|черніг|миколаїв|херсон|" +
            "вінниць|терноп|рівнен|волин|запоріз|донець|луган",
        RegexOption.IGNORE_CASE,
    )

    /**
     * A title qualifies when it names an emergency outage outright, or names hourly schedules
     * together with one of the status stems in the inner regex.
     */
    fun isCandidate(title: String): Boolean =
        emergency.containsMatchIn(title) ||
            (hourly.containsMatchIn(title) &&
                Regex("ді[єю]|скас|призуп|віднов", RegexOption.IGNORE_CASE).containsMatchIn(title))

    fun parse(article: OfficialArticle): List<EmergencyNotice> {
        val title = OfficialScheduleParser.plain(article.title)
        val body = OfficialScheduleParser.plain(article.content)
        val sourceText = "$title\n$body"
        if (!Regex("черкаськ[а-яіїєґ]*\\s+област", RegexOption.IGNORE_CASE).containsMatchIn(sourceText)) {
            return emptyList()
        }

        val publishedDate = article.publishedAt.atZone(KYIV_ZONE).toLocalDate()
        // Dates from the title take precedence over the body; more than one
        // date makes the article ambiguous.
        val titleDates = OfficialScheduleParser.dates(title, publishedDate)
        val fallbackDate = titleDates.ifEmpty { OfficialScheduleParser.dates(body, publishedDate) }
        if (fallbackDate.size > 1) return emptyList()
        val fallback = fallbackDate.singleOrNull() ?: publishedDate

        // Breaks after sentence-ending punctuation plus whitespace, or at newlines; the index of a
        // sentence in this list becomes part of the notice id, so changing the split changes ids.
        val sentences = body.split(Regex("(?<=[.!?])\\s+|\\n+"))
            .map(String::trim)
            .filter(String::isNotBlank)
        val result = mutableListOf<EmergencyNotice>()

        sentences.forEachIndexed { index, sentence ->
            if (conditional.containsMatchIn(sentence) || foreign.containsMatchIn(sentence)) return@forEachIndexed
            val isEmergency = emergency.containsMatchIn(sentence)
            val isHourly = hourly.containsMatchIn(sentence)
            // A sentence must concern exactly one kind; one matching both or neither is skipped.
            if (!isEmergency && !isHourly || isEmergency && isHourly) return@forEachIndexed
            if (Regex("не\\s+(?:будуть|буде)|не\\s+введен|не\\s+застосован", RegexOption.IGNORE_CASE)
                    .containsMatchIn(sentence)
            ) return@forEachIndexed

            val isStop = stopped.containsMatchIn(sentence)
            val isStart = started.containsMatchIn(sentence)
            // When both stop and start words match, the stop reading wins below for both active
            // and hourlyActive.
            if (!isStop && !isStart) return@forEachIndexed

            val dates = OfficialScheduleParser.dates(sentence, publishedDate)
            if (dates.size > 1) return@forEachIndexed
            // For example, a sentence saying tomorrow with no date, published on day D, gets D+1;
            // without a start time it is then dropped, because the date differs from publication.
            val date = dates.singleOrNull() ?: when {
                sentence.contains("завтра", ignoreCase = true) -> publishedDate.plusDays(1)
                else -> fallback
            }

            val start = clock.find(sentence)?.let {
                // An unusable start time such as 25:30 drops the whole sentence.
                at(date, it.groupValues[1], it.groupValues[2]) ?: return@forEachIndexed
            } ?: run {
                // Without a start time only a same-day instruction is kept,
                // taking effect at publication.
                if (date != publishedDate) return@forEachIndexed
                article.publishedAt
            }
            // Start times more than two days away from publication are discarded.
            if (start < article.publishedAt.minusSeconds(172_800) ||
                start > article.publishedAt.plusSeconds(172_800)
            ) return@forEachIndexed
            // An unusable end time is only ignored, but a valid one must follow the start: "з
            // 22:00 до 06:00" on one date gives an end before the start, so the sentence is
            // dropped.
            endClock.find(sentence)?.let {
                val end = at(date, it.groupValues[1], it.groupValues[2]) ?: return@let
                if (end <= start) return@forEachIndexed
            }
            // Queue ids look like 3.2 (first digit 1–6, second 1 or 2) and are collected only for
            // hourly sentences that mention queues.
            val queueOverrides = if (
                isHourly &&
                Regex("(?:під)?черг", RegexOption.IGNORE_CASE).containsMatchIn(sentence)
            ) Regex("(?<!\\d)[1-6]\\.[12](?!\\d)").findAll(sentence).map { it.value }.toSet()
            else emptySet()
            // An emergency directive limited to particular queues is not kept.
            val scoped = isEmergency &&
                Regex(
                    "(?:для|лише|тільки)\\s+(?:\\d|черг)",
                    RegexOption.IGNORE_CASE,
                ).containsMatchIn(sentence)
            // active stays null for hourly-only notices and hourlyActive stays null for
            // emergency-only ones; endsAt is recomputed and may be null.
            if (!scoped) result += EmergencyNotice(
                id = "${article.sourceUrl}#$index",
                publishedAt = article.publishedAt,
                effectiveAt = start,
                active = if (isEmergency) !isStop else null,
                hourlyActive = when {
                    !isHourly -> null
                    isStop -> HourlyValidity.SUSPENDED
                    else -> HourlyValidity.ACTIVE
                },
                affectedQueues = queueOverrides,
                endsAt = endClock.find(sentence)?.let {
                    at(date, it.groupValues[1], it.groupValues[2])
                },
                sourceUrl = article.sourceUrl,
            )
        }

        // Hourly notices that defaulted to the publication time take the
        // effective time of the first active emergency notice.
        val concreteEffectiveAt = result.firstOrNull { it.active == true }?.effectiveAt
        // Only hourly notices whose effectiveAt is exactly the publication instant, meaning they
        // had no start clock, are shifted.
        val normalized = result.map { notice ->
            if (concreteEffectiveAt != null &&
                notice.active == null &&
                notice.effectiveAt == article.publishedAt
            ) notice.copy(effectiveAt = concreteEffectiveAt)
            else notice
        }
        // Without any emergency notice the title itself has to qualify.
        return normalized.takeIf {
            it.any { notice -> notice.active != null } || isCandidate(title)
        } ?: emptyList()
    }

    /**
     * Parses the clock against the date in KYIV_ZONE; any failure (non-numeric text, out-of-range
     * fields, failed require) yields null.
     */
    private fun at(date: LocalDate, hour: String, minute: String): Instant? = try {
        val h = hour.toInt()
        val m = minute.toInt()
        // 24:00 is read as midnight at the start of the next day.
        val local = if (h == 24 && m == 0) {
            date.plusDays(1).atStartOfDay()
        } else {
            date.atTime(LocalTime.of(h, m))
        }
        // Rejects local times that fall in a daylight-saving gap or overlap, where the offset
        // count is not exactly one.
        require(KYIV_ZONE.rules.getValidOffsets(local).size == 1)
        local.atZone(KYIV_ZONE).toInstant()
    } catch (e: Throwable) {
        null
    }
}
