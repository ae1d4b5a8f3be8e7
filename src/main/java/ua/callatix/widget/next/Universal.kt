/*
 * Provides shared widget helpers: the Kyiv zone, HH:mm formatting, Ukrainian duration text and
 * checked reads of JSON fields. The JSON readers throw when fields are missing or malformed, so
 * callers must expect exceptions rather than null results.
 */
package ua.callatix.widget.next

import java.time.Instant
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

fun clock(at: Instant): String = at.atZone(NEXT_ZONE).format(DateTimeFormatter.ofPattern("HH:mm"))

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
internal fun intervalKey(rows: JSONArray) = rows.objects()
  .map { it.getLong("start") to if (it.isNull("end")) null else it.getLong("end") }
  .sortedBy { it.first }
// Accepts only finite integral numbers that a double represents exactly.
fun strictLong(o: JSONObject, key: String) = o.get(key)
  .also { require(it is Number && abs(it.toDouble()) <= Double.MAX_VALUE && it.toDouble() == it.toLong().toDouble() && abs(it.toDouble()) <= 9_007_199_254_740_991.0) }
  .let { (it as Number).toLong() }
/**
 * All values are epoch milliseconds. The data counts as fresh only if freshUntil is after now and
 * not before checkedAt, and checkedAt and any sourceUpdatedAt are at most 300 seconds ahead of
 * now.
 */
internal fun wireFresh(value: JSONObject, now: Instant) = value.getLong("checkedAt").let { checked ->
  val fresh = value.getLong("freshUntil")
  val forwardLimit = now.plusSeconds(300).toEpochMilli()
  fresh > now.toEpochMilli() && fresh >= checked && checked <= forwardLimit &&
    (value.isNull("sourceUpdatedAt") || value.getLong("sourceUpdatedAt") <= forwardLimit)
}

fun wireInstant(value: String): Instant {
  // Strings outside 20 to 64 characters are rejected before parsing. The pattern requires an
  // offset, so a local time without one throws.
  require(value.length in 20..64)
  return OffsetDateTime.parse(value, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant()
}
