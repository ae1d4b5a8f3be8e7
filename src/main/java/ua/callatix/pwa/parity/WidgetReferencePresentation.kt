/*
 * Derives a widget's outage countdown and power state from a row's snapshot JSON, using NEXT_ZONE
 * midnights as day boundaries. localTimer gates on identity, provenance, emergency notices and
 * other categories, then builds a countdown from today's published hourly intervals. It keeps that
 * countdown only if resolve accepts it. resolve re-reads the intervals with freshness checks and
 * may stitch spans across midnight. Both wrap their work in runCatching, so a missing JSON key, a
 * strictLong failure or a failed require yields null instead of throwing.
 */
package ua.callatix.pwa.parity

import java.time.Instant
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import ua.callatix.widget.next.Kind
import ua.callatix.widget.next.Span
import ua.callatix.widget.next.WidgetCountdown
import ua.callatix.widget.next.WidgetRow
import ua.callatix.widget.next.NEXT_ZONE
import ua.callatix.widget.next.objects
import ua.callatix.widget.next.strictLong

internal object WidgetReferencePresentation {
    /**
     * When power is true, outage is the next outage start and restoration its end. When false,
     * outage is the current outage start (null if unknown) and restoration is when power returns.
     */
    data class Value(val power: Boolean, val outage: Instant?, val restoration: Instant?)

    /**
     * Returns null if the day row is missing, suspended, unpublished or stale, or if now or the
     * timer target falls in a possible interval. Otherwise returns the published intervals sorted
     * and merged.
     */
    private fun intervals(category: JSONObject, now: Instant, timer: WidgetCountdown, day: LocalDate): List<Span>? {
        val row = category.getJSONArray("days").objects().find { it.optString("date") == day.toString() } ?: return null
        if (row.optString("state") == "suspended" || row.optJSONObject("applicability")?.optString("state") == "suspended") return null
        val publication = row.optJSONObject("publication") ?: return null
        if (publication.optString("state") != "published" || !observed(now, publication)) return null
        val dayStart = day.atStartOfDay(NEXT_ZONE).toInstant()
        val dayEnd = day.plusDays(1).atStartOfDay(NEXT_ZONE).toInstant()
        val possible = listOfNotNull(row.optJSONArray("possibleIntervals"), publication.optJSONArray("possibleIntervals")).flatMap { it.objects() }
        /**
         * optLong turns a missing start or end into 0, so such an entry never contains now or the
         * target.
         */
        if (possible.any { (it.optLong("start") <= now.toEpochMilli() && now.toEpochMilli() < it.optLong("end")) || (it.optLong("start") <= timer.target && timer.target < it.optLong("end")) }) return null
        return publication.getJSONArray("intervals").objects().map { value ->
            val start = Instant.ofEpochMilli(value.strictLong("start"))
            val end = Instant.ofEpochMilli(value.strictLong("end"))
            // A failed require throws, and the caller's runCatching turns the whole result into
            // null.
            require(start >= dayStart && end <= dayEnd && start < end)
            Span(start, end, Kind.HOURLY)
        }.sortedBy { it.start }.fold(mutableListOf<Span>()) { merged, value -> if (merged.isNotEmpty() && value.start <= merged.last().end!!) merged[merged.lastIndex] = merged.last().copy(end = maxOf(merged.last().end!!, value.end!!)) else merged.add(value); merged }
    }

    // Data must have been checked within the last week and not be dated more than five minutes ahead.
    private fun observed(now: Instant, source: JSONObject): Boolean {
        val checked = source.optLong("checkedAt", -1)
        // A JSON null sourceUpdatedAt counts as 0 and passes, but an absent key gives -1 and
        // fails.
        val sourceUpdatedAt = if (source.has("sourceUpdatedAt") && source.isNull("sourceUpdatedAt")) 0L else source.optLong("sourceUpdatedAt", -1)
        return checked > 0 && checked <= now.toEpochMilli() + 300_000 && now.toEpochMilli() - checked <= 7 * 24 * 60 * 60 * 1000L && sourceUpdatedAt >= 0 && sourceUpdatedAt <= now.toEpochMilli() + 300_000
    }

    /**
     * The countdown targets the end of the current hourly outage, or else the start of the next
     * one today.
     */
    fun localTimer(row: WidgetRow, now: Instant): WidgetCountdown? = runCatching {
        val source = row.snapshot ?: return null
        val snapshot = source.json
        val line = source.line(row.lineId) ?: return null
        val resolution = snapshot.getJSONObject("resolution")
        // Unlike resolve, null addressId or groupCode must match exactly here rather than acting
        // as a wildcard.
        if (row.addressId != source.addressId || row.lineId != line.id || row.groupCode != line.group || !resolution.optBoolean("complete") || resolution.optString("state") != "resolved") return null
        val provenance = snapshot.optJSONArray("provenance")?.let(JSONArray::objects).orEmpty()
        if (provenance.any { it.optJSONObject("allocation")?.let { allocation -> allocation.optBoolean("sourceUnavailable") || allocation.optString("sourceState") in setOf("assignment_under_review", "address_missing_from_source") } == true }) return null
        // At least one provenance entry must belong to the snapshot's operator and carry one of
        // the listed allocation sources.
        if (provenance.none { it.optString("operatorId") == snapshot.optString("operatorId") && it.optJSONObject("allocation")?.optString("source") in setOf("address-index-enrollment", "dtek-address") }) return null
        val today = now.atZone(NEXT_ZONE).toLocalDate()
        if (snapshot.optJSONArray("notices")?.let(JSONArray::objects).orEmpty().any { it.optString("kind") == "regional_emergency" && it.optString("scope") == "reported_group_day" && it.optBoolean("active") && it.optLong("start") <= now.toEpochMilli() && (it.isNull("end") || it.optLong("end") > now.toEpochMilli()) && it.optJSONArray("lineIds")?.let { ids -> (0 until ids.length()).any { i -> ids.optString(i) == line.id } } == true }) return null
        // Any interval in another category covering now cancels the countdown, and an open end
        // counts as covering.
        if (line.categories.filterKeys { it != Kind.HOURLY }.values.any { category -> category.optJSONArray("days")?.let(JSONArray::objects).orEmpty().filter { it.optString("date") == today.toString() }.any { row -> row.optJSONArray("intervals")?.let(JSONArray::objects).orEmpty().any { it.optLong("start") <= now.toEpochMilli() && (it.isNull("end") || it.optLong("end") > now.toEpochMilli()) } } }) return null
        val schedule = line.categories[Kind.HOURLY]?.getJSONArray("days")?.let(JSONArray::objects)?.find { it.optString("date") == today.toString() } ?: return null
        val publication = schedule.optJSONObject("publication") ?: return null
        if (publication.optString("state") != "published") return null
        // This merges the same way as intervals, but without the day-bounds check.
        val spans = publication.getJSONArray("intervals").objects().map { it.strictLong("start") to it.strictLong("end") }.sortedBy { it.first }.fold(mutableListOf<Pair<Long, Long>>()) { merged, value -> if (merged.isNotEmpty() && value.first <= merged.last().second) merged[merged.lastIndex] = merged.last().first to maxOf(merged.last().second, value.second) else merged.add(value); merged }
        val active = spans.find { it.first <= now.toEpochMilli() && now.toEpochMilli() < it.second }
        // With merged spans 10:00–12:00 and 15:00–17:00, now 11:00 gives target 12:00 (restore),
        // and now 13:00 gives target 15:00.
        val target = active?.second ?: spans.find { it.first > now.toEpochMilli() }?.first ?: return null
        // The third argument is the next midnight.
        val countdown = WidgetCountdown(active != null, target, today.plusDays(1).atStartOfDay(NEXT_ZONE).toInstant().toEpochMilli())
        // The countdown is only kept when the reference resolution accepts it.
        if (target > now.toEpochMilli() && resolve(row, now, countdown) != null) countdown else null
    }.getOrNull()

    fun resolve(row: WidgetRow, now: Instant, timer: WidgetCountdown): Value? = runCatching {
        val source = row.snapshot ?: return null
        val snapshot = source.json
        val resolution = snapshot.getJSONObject("resolution")
        // Only available or degraded support, with a complete resolution that is resolved or
        // ambiguous, is accepted.
        if (snapshot.optString("supportState") !in setOf("available", "degraded") || !resolution.optBoolean("complete") || resolution.optString("state") !in setOf("resolved", "ambiguous")) return null
        if (row.addressId != null && row.addressId != source.addressId) return null
        val line = source.line(row.lineId) ?: return null
        // An ambiguous resolution is accepted only when the row names its line explicitly.
        if ((resolution.optString("state") == "ambiguous" && row.lineId == null) || (row.groupCode != null && row.groupCode != line.group)) return null
        val hourly = line.categories[Kind.HOURLY] ?: return null
        val today = now.atZone(NEXT_ZONE).toLocalDate()
        if (!observed(now, snapshot) || !observed(now, hourly)) return null
        val selected = intervals(hourly, now, timer, today) ?: return null
        val active = selected.find { it.start <= now && now < it.end!! }
        val start = Instant.ofEpochMilli(timer.target)
        // A restore timer needs an interval active now.
        return if (timer.restore) {
            active ?: return null
            var end = active.end!!
            var day = today
            // The end is extended across at most two midnights, only through an interval starting
            // exactly at the current end. For example, active 22:00–24:00 plus tomorrow's
            // 00:00–03:00 gives 03:00.
            repeat(2) {
                if (end >= day.plusDays(1).atStartOfDay(NEXT_ZONE).toInstant()) {
                    val following = intervals(hourly, now, timer, day.plusDays(1)) ?: return null
                    following.find { it.start == end }?.let { end = it.end!! }
                    day = day.plusDays(1)
                }
            }
            // The stitched end must equal the timer target, otherwise the result is null.
            require(end == start)
            // An outage starting at today's midnight may have begun yesterday, so the code looks
            // for yesterday's interval ending exactly then.
            var outage = active.start.takeUnless { it == today.atStartOfDay(NEXT_ZONE).toInstant() }
            if (outage == null) {
                val yesterday = intervals(hourly, now, timer, today.minusDays(1))
                outage = if (yesterday != null) yesterday.findLast { it.end == active.start }?.start ?: active.start else null
                // If that interval also starts at a midnight, the true start is unknown, so it is
                // reported as null.
                if (outage == today.minusDays(1).atStartOfDay(NEXT_ZONE).toInstant()) outage = null
            }
            Value(false, outage, end)
        } else {
            // A power-on timer requires that no interval is active now.
            require(active == null)
            val next = selected.find { it.start > now }
                ?: intervals(hourly, now, timer, today.plusDays(1))?.firstOrNull()
            require(next != null && next.start == start)
            // An end at or after the midnight following tomorrow is dropped as unknown.
            Value(true, next.start, next.end?.takeUnless { it >= today.plusDays(2).atStartOfDay(NEXT_ZONE).toInstant() })
        }
    }.getOrNull()
}
