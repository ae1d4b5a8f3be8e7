/*
 * Builds the display tiles for one day. Outage events are snapped to half-hour marks and passed to
 * HourlySchedule.tiles. Each hour it returns is then cut into two fixed half-hour segments and
 * labelled with Kyiv clock time. Adjacent tiles with equal labels are merged, and labels turns a
 * tile into a start/end text pair.
 */
package ua.callatix.widget.core

import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** Раскладка суток на плитки по часам с двумя получасовыми сегментами. */
object DisplaySchedule {
    /** Длина получасового сегмента в секундах. */
    private const val HALF = 1800L

    /** Округляет момент до ближайшей получасовой отметки. */
    fun rounded(at: Instant): Instant = Instant.ofEpochSecond(Math.floorDiv(at.epochSecond + HALF / 2, HALF) * HALF)

    fun tiles(date: LocalDate, snapshot: Snapshot, now: Instant): List<HourTile> {
        val roundedEvents = emptyList<Outage>().toMutableList().apply {
            for (event in snapshot.allEvents()) {
                    // Rounding adds 900 s and floors to a multiple of 1800 s, so 10:14 becomes
                    // 10:00 and 10:15 becomes 10:30.
                    val start = rounded(event.start)
                    val end = event.end?.let(::rounded)
                    // Open-ended events are kept, but an event whose rounded end is not after its
                    // rounded start is dropped, e.g. 10:05–10:10 both become 10:00.
                    if (end == null || end > start) {
                add(event.copy(start = start, end = end))
            } else null }
        }
        val base = HourlySchedule.tiles(date, snapshot.copy(outages = roundedEvents), now)
        val normalized = base.map { hour ->
            val segments = (0..1).map { half ->
                val start = hour.start.plusSeconds(half * HALF)
                // Clamping to hour.end keeps the second segment inside a tile shorter than an
                // hour.
                val end = minOf(start.plusSeconds(HALF), hour.end)
                val overlap = hour.segments.filter { it.start < end && it.end > start }
                // A segment takes the highest-priority category among the segments it overlaps,
                // and is uncertain when nothing overlaps or any overlapping segment is uncertain.
                TimelineSegment(
                    start = start, end = end,
                    category = overlap.mapNotNull { it.category }.maxByOrNull { it.priority },
                    uncertain = overlap.isEmpty() || overlap.any { it.uncertain },
                )
            }
            hour.copy(label = clock(hour.start), segments = segments)
        }
        // Соседние плитки с одинаковой подписью (перевод часов) склеиваются в одну.
        val merged = mutableListOf<HourTile>()
        var i = 0
        while (i < normalized.size) {
            val current = normalized[i]
            val next = normalized.getOrNull(i + 1)
            if (next != null && current.label == next.label) {
                merged += current.copy(
                    end = next.end,
                    segments = current.segments + next.segments,
                    clockChange = true,
                )
                // Only one neighbour is absorbed per step, so three equal labels in a row yield
                // two tiles.
                i += 2
            } else {
                merged += current
                i++
            }
        }
        return merged
    }

    fun labels(hour: HourTile): Pair<String, String> {
        if (hour.clockChange) return hour.label to clock(hour.end)
        val outage = hour.segments.filter { it.category != null }
        // Exactly one outage segment shows its own span, otherwise the whole hour; a next-day
        // midnight end prints as 24:00.
        return if (outage.size == 1) clock(outage.single().start) to clockEnd(outage.single().end, hour.start)
        else hour.label to clockEnd(hour.end, hour.start)
    }

    fun clock(at: Instant): String {
        return at.atZone(KYIV_ZONE).format(DateTimeFormatter.ofPattern("HH:mm"))
    }
    private fun clockEnd(at: Instant, start: Instant): String =
        if (at.atZone(KYIV_ZONE).toLocalDate() > start.atZone(KYIV_ZONE).toLocalDate() && clock(at) == "00:00") "24:00" else clock(at)
}
