/*
 * Provides shared widget helpers: the Kyiv zone, HH:mm formatting, Ukrainian duration text and
 * checked reads of JSON fields. The JSON readers throw when fields are missing or malformed, so
 * callers must expect exceptions rather than null results.
 */
package ua.callatix.widget.next

import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Falls back to the older Europe/Kiev ID when the runtime's zone data has no Europe/Kyiv entry.
 */
val NEXT_ZONE: ZoneId = runCatching { ZoneId.of("Europe/Kyiv") }.getOrElse { ZoneId.of("Europe/Kiev") }
val UUID_RE =
  Regex("[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}")

fun Instant.clock(): String = atZone(NEXT_ZONE).format(DateTimeFormatter.ofPattern("HH:mm"))

/**
 * For example, 125 minutes gives "2 год 5 хв", 60 gives "1 год" and 45 gives "45 хв".
 */
fun durationText(minutes: Long): String {
  val parts = listOfNotNull(
    (minutes / 60).takeIf { it > 0 }?.let { "$it год" },
    (minutes % 60).takeIf { it > 0 }?.let { "$it хв" },
  )
  // Zero or negative input leaves both parts empty, so the result falls back to "0 год".
  return parts.joinToString(" ").ifEmpty { "0 год" }
}

/**
 * Throws JSONException if any element is not an object.
 */
fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
/**
 * Builds a key of (start, end) pairs sorted by start, with a null end for open intervals. The sort
 * is stable, so pairs with equal starts keep their input order.
 */
internal fun JSONArray.intervalKey() = objects()
  .map { it.getLong("start") to if (it.isNull("end")) null else it.getLong("end") }
  .sortedBy { it.first }
// Accepts only finite integral numbers that a double represents exactly.
fun JSONObject.strictLong(key: String) = get(key)
  .also { require(it is Number && abs(it.toDouble()) <= Double.MAX_VALUE && it.toDouble() == it.toLong().toDouble() && abs(it.toDouble()) <= 9_007_199_254_740_991.0) }
  .let { (it as Number).toLong() }
/**
 * All values are epoch milliseconds. The data counts as fresh only if freshUntil is after now and
 * not before checkedAt, and checkedAt and any sourceUpdatedAt are at most 300 seconds ahead of
 * now.
 */
internal fun JSONObject.wireFresh(now: Instant) = getLong("checkedAt").let { checked ->
  val fresh = getLong("freshUntil")
  val forwardLimit = now.plusSeconds(300).toEpochMilli()
  fresh > now.toEpochMilli() && fresh >= checked && checked <= forwardLimit &&
    (isNull("sourceUpdatedAt") || getLong("sourceUpdatedAt") <= forwardLimit)
}

fun wireInstant(value: String): Instant {
  // Strings outside 20 to 64 characters are rejected before parsing. The pattern requires an
  // offset, so a local time without one throws.
  require(value.length in 20..64)
  return OffsetDateTime.parse(value, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant()
}

/*
 * Validates a JSON snapshot of outage data for one address and answers per-day and current-outage
 * questions about it. `parse` checks limits, enumerations and interval shapes, then keeps a parsed
 * copy with its lines. Each line holds one JSON cell per supported category. `day` merges one
 * line's category records for a calendar day into a `DayPlan` with freshness flags, a readiness
 * state and spans. `currentOutage` chains those plans across midnight to find where the ongoing
 * outage ends.
 */
/**
 * The constructor is private, so every instance comes from `parse` and has passed its checks.
 */
class Universal private constructor(
    val json: JSONObject,
    val lines: List<Line>,
) {
    val addressId: String = json.getString("addressId")
    val revision: String = json.getString("revision")
    /**
     * `optBoolean` yields false when the key is absent.
     */
    val synthetic = json.optBoolean("synthetic")

    /**
     * With no id, a line is chosen only when resolution is complete and exactly one line exists,
     * because `singleOrNull` gives null for zero or several lines.
     */
    fun line(id: String?) = if (id != null) lines.find { it.id == id } else {
        if (json.getJSONObject("resolution").getBoolean("complete")) lines.singleOrNull() else null
    }

    /**
     * `include` filters only the following days' events; the starting plan is used as passed.
     * Example: an outage from 22:00 that reaches midnight, with the next day opening on an outage
     * until 03:00, yields the span with end 03:00.
     */
    fun currentOutage(plan: DayPlan, lineId: String?, now: Instant, include: (Span) -> Boolean = { true }): Span? {
        val current = plan.eventAt(now) ?: return null
        // A null continuous end means the outage has no known end, so the span is returned open.
        var end = plan.continuousEnd(current) ?: return current.copy(end = null)
        var forward = plan
        // Follow an outage that runs past the end of the day into the following days.
        while (end >= forward.end) {
            // Each step loads the next calendar day for the same line with the same `now`, so its
            // freshness is judged at the same instant.
            val nextPlan = day(forward.date.plusDays(1), lineId, now)
            val nextEvents = nextPlan.events.filter(include)
            val next = nextPlan.copy(events = nextEvents)
            // If the following day is stale or not allowed, the end cannot be trusted and is left
            // open.
            if (!next.fresh || !next.timerAllowed) return current.copy(end = null)
            // With no event at the next day's start, the outage ends at midnight unless that
            // instant is possible in the next plan, in which case the end stays open.
            val nextOutage = next.eventAt(next.start) ?: return current.copy(
                end = forward.end.takeIf { !next.possibleAt(it) },
            )
            end = next.continuousEnd(nextOutage)
                ?: return current.copy(end = null)
            forward = next
        }
        // The loop stops once the end falls inside the last loaded day; that end is dropped if it
        // is itself a possible time.
        return current.copy(end = end.takeIf { !forward.possibleAt(it) })
    }

    fun day(date: LocalDate, lineId: String?, now: Instant = Instant.now()): DayPlan {
        // The day is [start, end) in `NEXT_ZONE`, so a day with a clock change is not 24 hours
        // long.
        val start = date.atStartOfDay(NEXT_ZONE).toInstant()
        val end = date.plusDays(1).atStartOfDay(NEXT_ZONE).toInstant()
        val line = line(lineId)
        val resolution = json.getJSONObject("resolution")
        val fresh = json.wireFresh(now)
        // An ambiguous resolution counts as resolved only when the caller named the line
        // explicitly.
        val resolved = line != null && resolution.getBoolean("complete") && (
            resolution.getString("state") in setOf("resolved", "excluded") ||
                resolution.getString("state") == "ambiguous" && lineId != null
            )
        // `verified` accepts a degraded support state, while `localFresh` below requires
        // available.
        val verified = resolved && fresh && json.getString("supportState") in setOf("available", "degraded")
        var localFresh = resolved && fresh && json.getString("supportState") == "available"
        var localPartial = false
        val confirmed = mutableListOf<Span>()
        val eventSources = mutableListOf<String>()
        val windows = mutableListOf<Span>()
        var publication: JSONObject? = null
        var applicability: JSONObject? = null
        var publicationFresh = false
        // Only the categories the line supports are present, as `parse` stores one cell per
        // supported kind.
        line?.categories?.forEach { (kind, cell) ->
            val days = cell.getJSONArray("days").objects()
            val record = days.firstOrNull { it.getString("date") == date.toString() }
            val source = record?.getString("state") ?: "not_published"
            eventSources += source
            val sourceFresh = cell.wireFresh(now)
            // A single category that is unpublished, stale or positive-only makes the local data
            // partial, and that later clears `localFresh`.
            localPartial = localPartial ||
                source !in setOf("published", "excluded") || !sourceFresh ||
                cell.optString("evidenceMode") == "positive_only"
            // Publication and applicability exist only on hourly records, which `parse` enforces,
            // so only the hourly cell sets them.
            if (kind == Kind.HOURLY) {
                publication = record?.optJSONObject("publication")
                applicability = record?.optJSONObject("applicability")
                publicationFresh = sourceFresh
            }
            record?.getJSONArray("intervals")?.objects()?.forEach { raw ->
                val span = Span(
                    Instant.ofEpochMilli(raw.getLong("start")),
                    if (raw.isNull("end")) null else Instant.ofEpochMilli(raw.getLong("end")),
                    kind,
                )
                /**
                 * Spans that do not overlap the day are skipped, which keeps neighbouring days'
                 * intervals out.
                 */
                if (!span.overlaps(start, end)) return@forEach
                windows += span
                /**
                 * Non-hourly spans are confirmed only when their category is published and fresh,
                 * so they can join the hourly publication later.
                 */
                if (kind != Kind.HOURLY && source == "published" && sourceFresh) {
                    confirmed += span
                }
            }
        }
        localFresh = localFresh && !localPartial
        // This differs from the per-cell `sourceFresh` above. It needs a verified line, a fresh
        // hourly cell, and a publication that is published and fresh.
        val sourceFresh = publication != null && verified &&
            publicationFresh &&
            publication!!.getString("state") == "published" && publication!!.wireFresh(now)
        // Published hourly schedule plus confirmed spans of the other categories.
        val reference = publication?.getJSONArray("intervals")?.objects()?.map { raw ->
            Span(
                Instant.ofEpochMilli(raw.getLong("start")),
                Instant.ofEpochMilli(raw.getLong("end")),
                Kind.HOURLY,
            )
        }?.plus(confirmed)
        // Without an applicability object, the state is derived from local freshness.
        val applicabilityState = applicability?.getString("state") ?: if (localFresh) "reported" else "unconfirmed"
        val hourly = line?.categories?.get(Kind.HOURLY)?.getJSONArray("days")
            ?.objects()?.find { it.getString("date") == date.toString() }
        // The publication matches only when the hourly record is also published and both interval
        // arrays give the same `intervalKey`.
        val hourlyMatches = publication != null && hourly != null && hourly.optString("state") == "published" &&
            publication!!.getJSONArray("intervals").intervalKey() == hourly.getJSONArray("intervals").intervalKey()
        // A "reported" applicability only holds when the publication matches the hourly schedule.
        val state = if (publication == null || applicabilityState != "reported" || hourlyMatches) {
            applicabilityState
        } else {
            "unconfirmed"
        }
        // Order decides precedence. Example: fresh data, a fresh publication and the state
        // "conflict" give "conflict" before "ready" is considered.
        val eventState = when {
            line == null -> "line_unknown"
            !fresh -> "stale"
            "suspended" in eventSources || sourceFresh && state == "suspended" -> "suspended"
            sourceFresh && state != "reported" -> state
            localFresh -> "ready"
            sourceFresh -> "reference"
            // The last three branches give "not_published" only when some category is not
            // published and none is published. A line with no categories gives "unknown".
            json.getString("supportState") != "available" -> "source_unavailable"
            "not_published" !in eventSources -> "unknown"
            "published" in eventSources -> "unknown"
            else -> "not_published"
        }
        // With a publication, non-hourly spans that were not confirmed are dropped from the
        // events.
        val events = if (publication == null) {
            windows
        } else {
            windows.filter { it.kind == Kind.HOURLY } + confirmed
        }
        // Possible intervals are read only from a published hourly record.
        val possibleRaw = if (hourly != null && hourly.optString("state") == "published") {
            hourly.optJSONArray("possibleIntervals")?.objects()
        } else null
        // Keep only possible intervals that lie within the day.
        val possible = (possibleRaw ?: emptyList()).mapNotNull { raw ->
            val possibleStart = Instant.ofEpochMilli(raw.strictLong("start"))
            val possibleEnd = Instant.ofEpochMilli(raw.strictLong("end"))
            // Intervals must lie wholly inside the day with positive length. Partly overlapping
            // ones are dropped, not clipped.
            if (possibleStart >= start && possibleEnd <= end && possibleStart < possibleEnd) {
                Part(possibleStart, possibleEnd, null, true)
            } else null
        }
        // The second freshness flag comes from local data when there is no publication, and from
        // the publication otherwise.
        return DayPlan(
            date, events, localFresh, eventState, fresh,
            reference, if (publication == null) localFresh else sourceFresh, state, possible,
        )
    }

    companion object {
        fun parse(input: JSONObject): Universal {
            // The size limit applies to the serialized UTF-8 form, and it is checked before any
            // field is read.
            val bytes = input.toString().toByteArray(Charsets.UTF_8)
            require(bytes.size <= 2_000_000)
            // `require` failures throw `IllegalArgumentException`, and missing or mistyped keys
            // make `getString` and `getJSONObject` throw `JSONException`, so any bad input aborts
            // parsing.
            require(input.strictLong("schemaVersion") == 1L && input.getString("timeZone") == "Europe/Kyiv")
            require(UUID_RE.matches(input.getString("addressId")))
            require(input.getString("revision").length in 1..128)
            require(input.getString("supportState") in setOf("available", "degraded", "disabled", "unsupported"))
            val coverageStart = LocalDate.parse(input.getJSONObject("coverage").getString("fromDate"))
            val coverageEnd = LocalDate.parse(input.getJSONObject("coverage").getString("toDate"))
            require(!coverageEnd.isBefore(coverageStart))
            val resolution = input.getJSONObject("resolution")
            require(resolution.getString("state") in setOf("resolved", "excluded", "ambiguous", "unknown"))
            require(resolution.get("complete") is Boolean)
            listOf("checkedAt", "freshUntil", "refreshAfter").forEach {
                require(input.strictLong(it) >= 0)
            }
            if (!input.isNull("sourceUpdatedAt")) require(input.strictLong("sourceUpdatedAt") >= 0)
            val notices = input.getJSONArray("notices").objects()
            require(notices.size <= 100 && notices.all {
                it.getString("kind") in setOf("regional_emergency", "maintenance")
            })
            val sourceLines = input.getJSONArray("lines").objects()
            require(sourceLines.size <= 32)
            // Line ids must be unique, because `line` looks them up with `find`.
            require(sourceLines.map { it.getString("id") }.toSet().size == sourceLines.size)
            val result = sourceLines.map { line ->
                val categories = mutableMapOf<Kind, JSONObject>()
                val supported = (0 until line.getJSONArray("supportedCategories").length()).map {
                    Kind.parse(line.getJSONArray("supportedCategories").getString(it))
                }
                require(supported.toSet().size == supported.size)
                supported.forEach { kind ->
                    val cell = line.getJSONObject("categories").getJSONObject(kind.wire)
                    require(
                        !cell.has("evidenceMode") ||
                            cell.getString("evidenceMode") ==
                            if (kind == Kind.HOURLY) "daily_schedule" else "positive_only",
                    )
                    listOf("checkedAt", "freshUntil").forEach { require(cell.strictLong(it) >= 0) }
                    if (!cell.isNull("sourceUpdatedAt")) require(cell.strictLong("sourceUpdatedAt") >= 0)
                    val days = cell.getJSONArray("days").objects()
                    // There are at most 14 day records, with no repeated dates, so a date lookup
                    // finds at most one record.
                    require(days.size <= 14 && days.map { it.getString("date") }.toSet().size == days.size)
                    days.forEach { day ->
                        val date = LocalDate.parse(day.getString("date"))
                        require(!date.isBefore(coverageStart) && !date.isAfter(coverageEnd))
                        // The result is discarded, so the call only rejects day states it does not
                        // accept.
                        Publication.valueOf(day.getString("state"))
                        val intervals = day.getJSONArray("intervals").objects()
                        require(intervals.size <= 2_000 && intervals.all {
                            it.strictLong("start") >= 0 &&
                                (it.isNull("end") || it.strictLong("end") > it.strictLong("start"))
                        })
                        if (day.has("possibleIntervals")) {
                            val possible = day.getJSONArray("possibleIntervals").objects()
                            // Possible intervals are allowed only on hourly records and must have
                            // a closed, positive length.
                            require(kind == Kind.HOURLY && possible.size <= 2_000 && possible.all {
                                it.strictLong("start") >= 0 && it.strictLong("end") > it.strictLong("start")
                            })
                        }
                        if (day.has("publication") || day.has("applicability")) {
                            require(kind == Kind.HOURLY)
                            // Either key requires a publication object, since `getJSONObject`
                            // throws when it is missing.
                            val publication = day.getJSONObject("publication")
                            require(
                                publication.getString("state") in
                                    setOf("published", "not_published", "unknown"),
                            )
                            // Applicability may be omitted only for one specific `operatorId`
                            // whose hourly cell declares daily_schedule. When the object is
                            // present it is always validated.
                            if (
                                input.optString("operatorId") != "ua-cherkasy" ||
                                cell.optString("evidenceMode") != "daily_schedule" ||
                                day.has("applicability")
                            ) {
                                val applicability = day.getJSONObject("applicability")
                                require(applicability.getString("state") in setOf(
                                    "reported",
                                    "suspended",
                                    "conflict",
                                    "unconfirmed",
                                ))
                                require(applicability.isNull("reason") ||
                                    applicability.getString("reason").length <= 160)
                            }
                            listOf("checkedAt", "freshUntil").forEach {
                                require(publication.strictLong(it) >= 0)
                            }
                            if (!publication.isNull("sourceUpdatedAt")) {
                                require(publication.strictLong("sourceUpdatedAt") >= 0)
                            }
                            val scheduleIntervals = publication.getJSONArray("intervals").objects()
                            require(scheduleIntervals.size <= 2_000)
                            val dayStart = date.atStartOfDay(NEXT_ZONE).toInstant().toEpochMilli()
                            val dayEnd = date.plusDays(1).atStartOfDay(NEXT_ZONE).toInstant().toEpochMilli()
                            // Publication intervals need only overlap the day, not lie inside it,
                            // and their end is required.
                            require(scheduleIntervals.all { schedule ->
                                schedule.strictLong("start") >= 0 &&
                                    schedule.strictLong("end") > schedule.strictLong("start") &&
                                    schedule.getLong("start") < dayEnd &&
                                    schedule.getLong("end") > dayStart
                            })
                            // A publication that is not published must carry no intervals.
                            require(
                                publication.getString("state") == "published" ||
                                    scheduleIntervals.isEmpty(),
                            )
                        }
                    }
                    categories[kind] = cell
                }
                val groupCode = if (line.isNull("groupCode")) {
                    null
                } else {
                    line.getString("groupCode").also { require(it.length <= 80) }
                }
                Line(
                    line.getString("id"),
                    line.getString("label"),
                    groupCode,
                    categories,
                )
            }
            // The input is reparsed from its string form, so later changes to the caller's object
            // do not reach this instance.
            return Universal(JSONObject(input.toString()), result)
        }
    }
}
