/*
 * Reduces an operator's outage payload to the entries whose address markup lists one dictionary
 * address, and rejects any layout it cannot read with an IllegalArgumentException. filter parses
 * and checks the whole payload, collects DISCONNECTIONS from either an array or a keyed object,
 * and runs matches on each entry's ADDRESS HTML. matches splits that markup into city blocks and
 * street lines, compares them through normalize and house, and fails on ambiguous house lists.
 */
package ua.callatix.widget

import android.text.Html
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import ua.callatix.widget.core.Category
import ua.callatix.widget.core.OutageParser

/** Filters the full department payload down to the outages at one address and throws on unexpected formats. */
object DepartmentOutages {
    fun filter(raw: String, address: DictionaryAddress, category: Category): String {
        require(address.isValid())
        val tokener = JSONTokener(raw)
        val source = tokener.nextValue() as? JSONObject
            ?: throw IllegalArgumentException("Некоректна відповідь оператора")
        // nextClean returns 0 only at end of input, so any text after the object is rejected.
        require(tokener.nextClean().code == 0)
        OutageParser.parse(source.toString(), category) // Validates the complete payload before filtering.
        // Each value must itself be an object, or getJSONObject throws.
        val disconnections = when (val value = source.get("DISCONNECTIONS")) {
            is JSONArray -> (0 until value.length()).map { value.getJSONObject(it) }
            is JSONObject -> value.keys().asSequence().map { value.getJSONObject(it) }.toList()
            else -> throw IllegalArgumentException("Некоректний перелік відключень")
        }
        val matches = JSONArray()
        disconnections.forEach { entry ->
            val html = entry.opt("ADDRESS") as? String
                ?: throw IllegalArgumentException("Адреса події відсутня")
            if (matches(html, address)) {
                // Re-parsing gives a copy, so removing ADDRESS leaves the source entry intact.
                val filtered = JSONObject(entry.toString())
                filtered.remove("ADDRESS")
                matches.put(filtered)
            }
        }
        // Only DATETIME is carried over, as JSON null when absent, and the queue is always empty.
        return JSONObject()
            .put("DATETIME", source.opt("DATETIME") ?: JSONObject.NULL)
            .put("DISCONNECTIONS", matches)
            .put("DISCONN_QUEUQ", JSONArray())
            .toString()
    }

    /**
     * Angle brackets are escaped before HTML decoding so that entities such as &lt; cannot produce
     * new tags; a raw "<" later means unknown markup.
     */
    private fun normalize(value: String) = Html.fromHtml(
        value.replace("<", "&lt;").replace(">", "&gt;"), Html.FROM_HTML_MODE_LEGACY
    ).toString().replace('\u00A0', ' ')
        .replace('’', '\'').replace('ʼ', '\'')
        .lowercase().trim().replace(Regex("\\s+"), " ")
        .replace(Regex("^(місто|м\\.)\\s*"), "м ")
        .replace(Regex("^(село|с\\.)\\s*"), "с ")
        .replace(Regex("^(вулиця|вул\\.)\\s*"), "вул ")
        .replace(Regex("^(провулок|пров\\.)\\s*"), "пров ")

    /**
     * Drops every space, so "12 А" and "12а" compare equal.
     */
    private fun house(value: String) = normalize(value).replace(" ", "")

    private fun matches(html: String, address: DictionaryAddress): Boolean {
        val headings = Regex("<strong\\b[^>]*>(.*?)</strong>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
            .findAll(html).toList()
        // Each strong heading names a city, and only whitespace may come before the first one.
        if (headings.isEmpty() || html.substring(0, headings.first().range.first).isNotBlank()) {
            throw IllegalArgumentException("Невідомий формат адрес події")
        }
        var found = false
        headings.forEachIndexed { index, heading ->
            val city = normalize(heading.groupValues[1])
            require('<' !in city && city.isNotBlank())
            val start = heading.range.last + 1
            val end = headings.getOrNull(index + 1)?.range?.first ?: html.length
            // A block runs from the end of its heading to the next heading, one street per
            // br-separated line.
            val lines = html.substring(start, end).split(Regex("<br\\s*/?>", RegexOption.IGNORE_CASE))
                .map(::normalize).filter(String::isNotBlank)
            // Checked for every city, not just the wanted one, so unknown markup anywhere rejects
            // the event.
            lines.forEach { line ->
                if ('<' in line || '>' in line) throw IllegalArgumentException("Невідомий формат адрес події")
            }
            // Normalized names compare equal, so "місто Київ" equals "м. Київ" ("м київ").
            if (city != normalize(address.city)) return@forEachIndexed
            if (lines.isEmpty()) throw IllegalArgumentException("Немає переліку будинків")
            // The trailing space keeps street "вул шевченка" from matching the line "вул
            // шевченкова 3".
            val prefix = "${normalize(address.street)} "
            for (line in lines) {
                if (line == normalize(address.street)) throw IllegalArgumentException("Немає переліку будинків")
                if (!line.startsWith(prefix)) continue
                val numbers = line.removePrefix(prefix)
                // Words followed by numbers are skipped unless they begin with a known house keyword.
                if (numbers.firstOrNull()?.isLetter() == true && numbers.any { it.isDigit() } &&
                    listOf("всі", "усі", "буд", "вся", "весь").none(numbers::startsWith)
                ) continue
                // For example, "1, 3 а, 5/2" gives "1", "3а" and "5/2"; "12-14" matches the second
                // pattern as a range and throws, while "5-а" passes.
                val houses = numbers.split(',').map(::house)
                houses.forEach {
                    if (!Regex("[0-9]+[\\p{L}]?(?:[/\\-][0-9\\p{L}]+)?").matches(it) ||
                        Regex("[0-9]+-[0-9]+").matches(it)
                    ) throw IllegalArgumentException("Неоднозначний перелік будинків")
                }
                // The scan continues after a match, so a malformed later line still throws.
                if (house(address.house) in houses) found = true
            }
        }
        return found
    }
}
