/*
 * Pages through the regional news listing API, keeps the slugs of posts whose titles pass any of
 * three title filters, then downloads each kept post and parses it into an OfficialArticle. Every
 * request goes through fetchBoundedGet with one start time taken at the top of fetch, so the
 * 90-second limit covers the whole run, not each call. The clock and the HTTP call are constructor
 * parameters, so both can be replaced.
 */
package ua.callatix.widget

import java.io.IOException
import java.io.InterruptedIOException

import org.json.JSONObject

class CherkasyOfficialFeedSource(
    private val nanoTime: () -> Long = { System.nanoTime() },
    private val request: (String) -> String = ::officialHttpsGet,
) : OfficialFeedSource {
    override fun fetch(): List<OfficialArticle> {
        val start = nanoTime()
        // A linked set keeps first-seen order and drops a slug that shows up on more than one
        // page.
        val slugs = linkedSetOf<String>()
        for (page in 0 until 4) {
            val url = "https://www.cherkasyoblenergo.com/api/v1/posts/category/news?lang=uk&page=$page&size=10"
            val json = fetchBoundedGet(start, url)
            val envelope = JSONObject(json)
            require(envelope.getBoolean("success")) { "Помилка офіційного джерела" }
            val data = envelope.getJSONObject("data")
            val items = data.getJSONArray("content")
            require(items.length() <= 50) { "Завелика стрічка новин" }
            for (i in 0 until items.length()) {
                val item = items.getJSONObject(i)
                val title = item.getString("title")
                if (OfficialScheduleParser.isScheduleTitle(title) ||
                    EmergencyParser.isCandidate(title) ||
                    ServiceNotices.candidate(title)) {
                    val slug = item.getString("slug")
                    require(officialSlug(slug)) { "Некоректне посилання публікації" }
                    // After 24 slugs, later matching items are still checked by officialSlug but
                    // are not kept.
                    if (slugs.size < 24) slugs.add(slug)
                }
            }
            // Paging stops early on the last flag or an empty page; otherwise at most 4 pages of
            // up to 50 items each are read.
            if (data.optBoolean("last", false) || items.length() == 0) break
        }
        val items = mutableListOf<OfficialArticle>()
        for (slug in slugs) {
            items.add(OfficialScheduleParser.article(fetchBoundedGet(start, "https://www.cherkasyoblenergo.com/api/v1/posts/$slug?lang=uk")))
        }
        // Keeps the first article for each sourceUrl when two slugs parse to the same address.
        return items.distinctBy { it.sourceUrl }
    }

    private fun fetchBoundedGet(start: Long, url: String): String {
        if (Thread.currentThread().isInterrupted) throw InterruptedIOException("Перевірку офіційного джерела скасовано")
        // For example, if the start was at 0 ns, any call made 90 s or more later throws before a
        // request is sent.
        if (nanoTime() - start >= 90_000_000_000L) throw IOException("Перевищено час перевірки офіційного джерела")
        return get(url)
    }

    private fun get(url: String): String {
        require(officialUrl(url)) { "Неофіційне джерело" }
        val response = request(url)
        // Measured in UTF-16 chars, not bytes.
        require(response.length <= 1024 * 1024) { "Завелика відповідь офіційного джерела" }
        return response
    }
}
