/*
 * Decides when a run of location fixes shows a lasting move away from a fixed anchor point. Each
 * fix passes through observe. Observe keeps up to three candidates, each at least 10 km from the
 * anchor, within 1 km of one another, and spaced two hours apart on both the fix clock and the
 * caller's clock. Once the candidates span four hours, observe returns their spherical mean a
 * single time. A suggestion latches hasSuggested until reset. The constructor can reseed
 * candidates from saved history that passes the same rules.
 */
package ua.callatix.widget

import java.time.Instant
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

internal class GeoChangeGuard(
    private val anchor: GeoAnchor,
    history: List<GeoObservation> = emptyList(),
) {
    /**
     * Ordered oldest first; init and observe both cap it at three entries.
     */
    private val candidates = mutableListOf<GeoObservation>()

    var hasSuggested = false
        private set

    /**
     * A copy, in the same shape the constructor accepts back as history.
     */
    val observations: List<GeoObservation> get() = candidates.toList()
    val candidateFixCount: Int get() = candidates.size

    init {
        if (validHistory(history)) {
            val last = history.lastOrNull()?.observedAt
            // An invalid history is dropped whole; otherwise only entries within 12 hours of the
            // newest one are kept, and then at most the last three.
            if (last != null) candidates += history
                .filter { !it.observedAt.isBefore(last.minusSeconds(HISTORY_SECONDS)) }
                .takeLast(3)
        }
    }

    fun observe(fix: GeoFix, now: Instant): GeoChangeSuggestion? {
        // A candidate stamped after now, or whose fix is over 5 s ahead of now, means the clock
        // went back, so the cluster restarts.
        if (candidates.any { it.observedAt > now || it.fix.time > now.plusSeconds(5) }) candidates.clear()
        candidates.removeAll { it.observedAt.isBefore(now.minusSeconds(HISTORY_SECONDS)) }
        if (hasSuggested || !validCoordinates(anchor.latitude, anchor.longitude) || !validFix(fix, now)) return null
        // A valid fix back within 10 km of the anchor discards the cluster, while invalid fixes
        // returned above leave it intact.
        if (fromAnchor(fix) < MINIMUM_DISTANCE_METRES) {
            candidates.clear()
            return null
        }
        // A fix that is not newer than the last candidate is ignored without clearing anything.
        if (candidates.lastOrNull()?.let { fix.time <= it.fix.time } == true) return null
        // One candidate over 1 km from the new fix restarts the cluster, which then holds only the
        // new fix.
        if (candidates.any { separation(it.fix, fix) > CLUSTER_METRES }) candidates.clear()
        val last = candidates.lastOrNull()
        // Fixes that come too soon are dropped, not queued: with candidates at 0 h and 2 h, a fix
        // at 3 h is skipped and one at 4 h is added.
        if (last != null && (
                fix.time < last.fix.time.plusSeconds(INTERVAL_SECONDS) ||
                    now < last.observedAt.plusSeconds(INTERVAL_SECONDS)
                )
        ) return null
        candidates += GeoObservation(fix, now)
        if (candidates.size > 3) candidates.removeAt(0)

        val first = candidates.firstOrNull() ?: return null
        // With fixes at 0 h, 2 h and 4 h the span is exactly 4 h on the fix clock, so this check
        // passes if now agrees.
        if (
            candidates.size < 3 ||
            fix.time < first.fix.time.plusSeconds(SPAN_SECONDS) ||
            now < first.observedAt.plusSeconds(SPAN_SECONDS)
        ) return null
        val (latitude, longitude) = center()
        val displacement = distance(anchor.latitude, anchor.longitude, latitude, longitude)
        // Each fix is over 10 km from the anchor, but their mean can fall closer, so it is checked
        // again.
        if (displacement < MINIMUM_DISTANCE_METRES) return null
        hasSuggested = true
        return GeoChangeSuggestion(latitude, longitude, displacement)
    }

    fun reset() {
        candidates.clear()
        hasSuggested = false
    }

    /**
     * Accepts history only if every entry is far from the anchor, two hours after its predecessor
     * on both clocks, and within 1 km of every earlier entry; one failure rejects it all.
     */
    private fun validHistory(history: List<GeoObservation>): Boolean {
        if (!validCoordinates(anchor.latitude, anchor.longitude)) return false
        history.forEachIndexed { index, observation ->
            if (!validFix(observation.fix, observation.observedAt) ||
                fromAnchor(observation.fix) < MINIMUM_DISTANCE_METRES
            ) return false
            val previous = history.getOrNull(index - 1)
            if (previous != null && (
                    observation.observedAt < previous.observedAt.plusSeconds(INTERVAL_SECONDS) ||
                        observation.fix.time < previous.fix.time.plusSeconds(INTERVAL_SECONDS)
                    )
            ) return false
            if (history.take(index).any { separation(it.fix, observation.fix) > CLUSTER_METRES }) return false
        }
        return true
    }

    /**
     * The fix time may lag observedAt by up to 90 s or lead it by up to 5 s.
     */
    private fun validFix(fix: GeoFix, observedAt: Instant): Boolean =
        validCoordinates(fix.latitude, fix.longitude) &&
            fix.accuracyMeters.isFinite() &&
            fix.accuracyMeters in 0.0..250.0 &&
            !fix.time.isBefore(observedAt.minusSeconds(90)) &&
            !fix.time.isAfter(observedAt.plusSeconds(5))

    private fun validCoordinates(latitude: Double, longitude: Double): Boolean =
        latitude.isFinite() && latitude in -90.0..90.0 && longitude.isFinite() && longitude in -180.0..180.0

    private fun fromAnchor(fix: GeoFix) =
        distance(anchor.latitude, anchor.longitude, fix.latitude, fix.longitude)

    private fun separation(lhs: GeoFix, rhs: GeoFix) =
        distance(lhs.latitude, lhs.longitude, rhs.latitude, rhs.longitude)

    /**
     * Averages unit vectors rather than degrees, so fixes at longitude 179 and -179 centre on 180,
     * not 0.
     */
    private fun center(): Pair<Double, Double> {
        val vector = candidates.fold(Triple(0.0, 0.0, 0.0)) { total, row ->
            val latitude = Math.toRadians(row.fix.latitude)
            val longitude = Math.toRadians(row.fix.longitude)
            Triple(
                total.first + cos(latitude) * cos(longitude),
                total.second + cos(latitude) * sin(longitude),
                total.third + sin(latitude),
            )
        }
        return Math.toDegrees(
            atan2(vector.third, sqrt(vector.first * vector.first + vector.second * vector.second)),
        ) to Math.toDegrees(atan2(vector.second, vector.first))
    }

    private fun distance(
        latitude: Double,
        longitude: Double,
        otherLatitude: Double,
        otherLongitude: Double,
    ): Double {
        val left = Math.toRadians(latitude)
        val right = Math.toRadians(otherLatitude)
        val halfLatitude = sin((right - left) / 2)
        val halfLongitude = sin(Math.toRadians(otherLongitude - longitude) / 2)
        // Haversine term, clamped to [0, 1] so rounding cannot turn a square root into NaN; atan2
        // then gives half the central angle, so multiplying by the diameter yields arc length.
        val value = (
            halfLatitude * halfLatitude +
                cos(left) * cos(right) * halfLongitude * halfLongitude
            ).coerceIn(0.0, 1.0)
        // Mean Earth diameter in metres.
        return atan2(sqrt(value), sqrt(1 - value)) * 12_742_017.6
    }

    companion object {
        private const val MINIMUM_DISTANCE_METRES = 10_000.0
        private const val CLUSTER_METRES = 1_000.0
        private const val INTERVAL_SECONDS = 7_200L
        private const val SPAN_SECONDS = 14_400L
        private const val HISTORY_SECONDS = 43_200L
    }
}
