/*
 * Picks, from a list of official articles, a maintenance notice published today whose time window
 * covers the current moment, and keeps it in shared preferences for later reads. `update` runs
 * each article through the companion `parse`, keeps the one with the latest publication time, and
 * stores it as JSON along with the check time; when no article qualifies, the stored notice is
 * cleared. `current` reads that JSON back and returns nothing once the check is stale or the
 * window has ended. Any parse or format error becomes null through `runCatching`.
 */
package ua.callatix.widget

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject
import ua.callatix.widget.core.KYIV_ZONE
import java.net.URI
import java.time.Instant
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter

class ServiceNotices(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("callatix_service_notices", Context.MODE_PRIVATE)
    /**
     * Uses `commit()`, so the write is finished before this returns and a following `current` call
     * sees it. Putting a null string removes the key, so a list with no match clears an older
     * notice.
     */
    fun update(articles: List<OfficialArticle>, now: Instant) {
        val best = articles.mapNotNull { parse(it, now) }.maxByOrNull(ServiceNotice::publishedAt)
        prefs.edit().putString("notice", best?.let {
            JSONObject().put("until", it.until.toString()).put("published", it.publishedAt.toString())
                .put("url", it.url).put("checked", now.toString()).toString()
        }).commit()
    }
    /**
     * Malformed JSON, a missing key or an unparsable instant all yield null through `getOrNull`.
     */
    fun current(now: Instant): ServiceNotice? = runCatching {
        val raw = prefs.getString("notice", null) ?: return@runCatching null
        val item = JSONObject(raw)
        val checked = Instant.parse(item.getString("checked"))
        val until = Instant.parse(item.getString("until"))
        // A stored notice is trusted only if it was checked recently and has not expired yet.
        if (checked < now.minusSeconds(7_200) || checked > now.plusSeconds(300) || until <= now) return@runCatching null
        ServiceNotice(until, Instant.parse(item.getString("published")), item.getString("url"))
    }.getOrNull()
    companion object {
        // The match ignores case: the title needs the first keyword plus at least one of the other
        // two.
        fun candidate(title: String) = title.contains("техніч", true) && (title.contains("робот", true) || title.contains("кабінет", true))
        fun parse(article: OfficialArticle, now: Instant): ServiceNotice? = runCatching {
            // The text is lowercased once, so the lowercase needles in the checks below match
            // regardless of the source casing.
            val text = OfficialScheduleParser.plain(article.title + " " + article.content).lowercase()
            if (!candidate(article.title) || "непобут" in text || "завершено" in text || "відновлено" in text) return@runCatching null
            if ("api_new/disconn.php" !in text && ("кабінет" !in text || "побутов" !in text)) return@runCatching null
            val date = now.atZone(KYIV_ZONE).toLocalDate()
            // The publication time must not be in the future and must fall on the same Kyiv
            // calendar day as now.
            if (article.publishedAt > now || article.publishedAt.atZone(KYIV_ZONE).toLocalDate() != date) return@runCatching null
            val dateText = date.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
            if (dateText !in text) return@runCatching null
            // Takes the first "з H:MM" that is followed lazily, within 100 characters, by "до
            // H:MM". For example, "з 9:00 до 13:30" gives the groups "9:00" and "13:30".
            val range = Regex("з\\s*(\\d{1,2}:\\d{2}).{0,100}?до\\s*(\\d{1,2}:\\d{2})").find(text) ?: return@runCatching null
            fun parseAt(value: String): Instant {
                // `padStart` turns "9:00" into "09:00", which `LocalTime.parse` requires.
                val time: LocalDateTime = date.atTime(LocalTime.parse(value.padStart(5, '0')))
                val offsets = KYIV_ZONE.rules.getValidOffsets(time)
                // A local time in a daylight-saving gap (no offset) or overlap (two offsets) fails
                // this check, so the whole article yields null.
                require(offsets.size == 1)
                return time.atOffset(offsets.single()).toInstant()
            }
            val parsedStart = parseAt(range.groupValues[1])
            val until = parseAt(range.groupValues[2])
            // Keeps a window only if start ≤ now < until. A range that crosses midnight, such as
            // 22:00 to 02:00, is rejected.
            if (parsedStart > now || until <= now || until <= parsedStart) return@runCatching null
            val url = URI(article.sourceUrl)
            // `URI` throws on malformed input. The link must use https, point to one fixed host,
            // and carry no user info.
            require(url.scheme == "https" && url.host == "www.cherkasyoblenergo.com" && url.rawUserInfo == null)
            ServiceNotice(until, article.publishedAt, article.sourceUrl)
        }.getOrNull()
    }
}
