/*
 * Builds, for one widget row at a fixed instant, a half-hour timeline of power cells for the
 * current day in NEXT_ZONE, the current power reading and a compact countdown state. Snapshot JSON
 * supplies the line, its hourly and emergency categories, regional notices and emergency history.
 * These yield the suspended, emergency and reference flags that steer both cell() and the power
 * and timer logic. Kotlin initialises properties in declaration order, so everything cell() reads
 * must stay declared above cells. The state is computed lazily, once per instance.
 */
package ua.callatix.pwa.parity

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import org.json.JSONObject
import ua.callatix.widget.next.DayPlan
import ua.callatix.widget.next.Kind
import ua.callatix.widget.next.NEXT_ZONE
import ua.callatix.widget.next.Part
import ua.callatix.widget.next.objects
import ua.callatix.widget.next.strictLong
import ua.callatix.widget.next.WidgetCountdown
import ua.callatix.widget.next.WidgetRow

/**
 * A null row leaves the snapshot-derived values null or empty, so cells fall back to '?' and power
 * stays null unless data exists.
 */
class WidgetTimeline(val row: WidgetRow?, val now: Instant) {
    enum class Hatch { NONE, UNKNOWN, RED, GREEN, POSSIBLE }
    data class Cell(val code: Char, val hatch: Hatch = Hatch.NONE)

    val date: LocalDate = now.atZone(NEXT_ZONE).toLocalDate()
    val start: Instant = date.atStartOfDay(NEXT_ZONE).toInstant()
    val end: Instant = date.plusDays(1).atStartOfDay(NEXT_ZONE).toInstant()
    private val snapshot = row?.snapshot
    private val line = snapshot?.line(row?.lineId)
    val plan = snapshot?.day(date, row?.lineId, now)
    private val projected = row?.days?.firstOrNull { it.date == date }
    private val hourly = line?.categories?.get(Kind.HOURLY)
    private val record = hourly?.optJSONArray("days")?.objects()
        ?.firstOrNull { it.optString("date") == date.toString() }
    private val applicability = record?.optJSONObject("applicability")
    private val reason = applicability?.optString("reason").orEmpty()
    // Active, fresh regional emergency notice that names this line.
    private val notice = snapshot?.json?.optJSONArray("notices")?.objects()?.firstOrNull { notice ->
        notice.optString("kind") == "regional_emergency" && notice.optString("scope") == "reported_group_day" &&
            notice.optBoolean("active") && fresh(notice) && notice.optLong("start") <= now.toEpochMilli() &&
            notice.optLong("end") > now.toEpochMilli() &&
            notice.optJSONArray("lineIds")?.let { ids -> (0 until ids.length()).any { ids.optString(it) == line?.id } } == true
    }
    // A matching regional notice suspends the group even when the schedule still says active.
    val suspended = notice != null || applicability?.optString("state") == "suspended" ||
        record?.optString("state") == "suspended"
    private val positiveCategory = line?.categories?.get(Kind.EMERGENCY)
    private val positiveIntervals = positiveCategory?.optJSONArray("days")?.objects()
        ?.firstOrNull { it.optString("date") == date.toString() }
        ?.takeIf { it.optString("state") == "published" }?.optJSONArray("intervals")?.objects().orEmpty()
    /**
     * Capped at now so a future checkedAt never extends observation; 0 when there is no emergency
     * category.
     */
    private val positiveObservedThrough = positiveCategory?.let { it.optLong("checkedAt").coerceAtMost(now.toEpochMilli()) } ?: 0L
    /**
     * Unlike fresh(), this ignores freshUntil: it needs positive_only evidence checked at most 5
     * minutes ahead of now, observed within the last 7 days, and a source update no more than 5
     * minutes ahead.
     */
    private val retainedEmergency = positiveCategory?.optString("evidenceMode") == "positive_only" &&
        positiveCategory.optLong("checkedAt") in 1..(now.toEpochMilli() + 300_000L) &&
        positiveObservedThrough > now.minusSeconds(604_800).toEpochMilli() &&
        positiveCategory.optLong("sourceUpdatedAt") <= now.toEpochMilli() + 300_000L
    /**
     * Prefix match at the start of the reason string only.
     */
    private fun emergencyReason(value: String) = Regex("^(emergency_report_|reported_emergency_|address_emergency)").containsMatchIn(value)
    /**
     * By De Morgan the first term is notice != null || (suspended && emergency reason && fresh
     * hourly data), so any one of those routes or a fresh published emergency interval covering
     * now sets the flag.
     */
    val emergency = !(notice == null && (!suspended || !emergencyReason(reason) || !fresh(line?.categories?.get(Kind.HOURLY)))) ||
        notice != null || fresh(positiveCategory) && positiveIntervals.isNotEmpty() && positiveIntervals.any { within(it, now) }
    /**
     * Suspension always forces reference; otherwise a plan decides it through fresh and
     * timerAllowed, and without a plan a missing, reference-marked or expired projected day counts
     * as reference.
     */
    val reference = if (suspended) true else plan?.let { !it.fresh || !it.timerAllowed } ?: (projected == null || projected.reference || projected.freshUntil <= now.toEpochMilli())
    /**
     * Null input is false; checkedAt must be positive and not after now, freshUntil strictly after
     * now, and sourceUpdatedAt at most 300000 ms ahead.
     */
    private fun fresh(value: JSONObject?): Boolean = value?.let {
        val observed = now.toEpochMilli()
        it.optLong("checkedAt") in 1..observed && it.optLong("freshUntil") > observed &&
            it.optLong("sourceUpdatedAt") <= observed + 300_000L
    } == true
    /**
     * Half-open [start, end); rounding goes through DayPlan.roundHalf but only for a stated end, a
     * null end takes openEnd, and with neither the interval never ends.
     */
    private fun within(value: JSONObject, at: Instant, rounded: Boolean = false, openEnd: Long? = null): Boolean {
        val start = Instant.ofEpochMilli(value.optLong("start")).let { if (rounded) DayPlan.roundHalf(it) else it }
        val end = (if (value.isNull("end")) openEnd?.let(Instant::ofEpochMilli) else Instant.ofEpochMilli(value.optLong("end")))
            ?.let { if (rounded && !value.isNull("end")) DayPlan.roundHalf(it) else it }
        return start <= at && (end == null || at < end)
    }
    private val lineJson = snapshot?.json?.optJSONArray("lines")?.objects()?.firstOrNull { it.optString("id") == line?.id }
    private val history = lineJson?.optJSONArray("emergencyHistory")?.objects()?.firstOrNull { it.optString("date") == date.toString() }?.optJSONArray("intervals")?.objects().orEmpty()
    /**
     * Null if any interval lacks an end, so one open interval removes the estimate.
     */
    private val estimatedEnd = positiveIntervals.takeIf { it.isNotEmpty() && it.all { item -> !item.isNull("end") } }?.maxOf { it.optLong("end") }?.let(Instant::ofEpochMilli)
    private val parts = plan?.parts(true).orEmpty()
    private val possible = plan?.possible.orEmpty().map { it.copy(start = DayPlan.roundHalf(it.start), end = DayPlan.roundHalf(it.end)) }
    // Elapsed intervals from published plan revisions; any invalid entry discards them all.
    private val elapsedPlan = runCatching {
        record?.takeIf { it.optString("elapsedPlanBasis") == "published_plan_revisions" }
            ?.optJSONArray("elapsedPlanIntervals")?.let { array ->
                require(array.length() <= 2000)
                array.objects().map { value ->
                    val itemStart = Instant.ofEpochMilli(value.strictLong("start"))
                    val itemEnd = Instant.ofEpochMilli(value.strictLong("end"))
                    // Each entry must lie inside today, end no later than now and have positive
                    // length; any exception, including one from strictLong, empties the whole
                    // result.
                    require(itemStart >= start && itemEnd <= minOf(now, end) && itemStart < itemEnd)
                    Part(DayPlan.roundHalf(itemStart), DayPlan.roundHalf(itemEnd), Kind.HOURLY, false)
                }
            }.orEmpty()
    }.getOrDefault(emptyList())
    /**
     * Keeps only HOURLY plan events, so suspended days can mark slots that the published hourly
     * plan covers.
     */
    private val publicationParts = plan?.let { source -> source.copy(publishedEvents = source.planEvents.filter { it.kind == Kind.HOURLY }) }?.parts(true).orEmpty()
    // One cell per half hour, sampled at its middle.
    val cells = List((Duration.between(start, end).seconds / 1800).toInt()) { cell(start.plusSeconds(it * 1800L + 900)) }
    /**
     * A sensor reading counts only while validUntil is still after now.
     */
    val sensor = row?.sensorPower?.takeIf { it.validUntil > now.toEpochMilli() }?.on
    /**
     * Drops PLANNED events so only definite outages drive the exact timer.
     */
    private val definite = plan?.let { source -> source.copy(events = source.events.filter { it.kind != Kind.PLANNED }) }
    /**
     * Usable only on non-reference days, and only before both its target and validUntil.
     */
    private val projectedTimer = projected?.countdown?.takeIf { !reference && now.toEpochMilli() < minOf(it.target, it.validUntil) }
    /**
     * Null means unknown; a fresh definite plan gives false inside an outage, null in a possible
     * window or a PLANNED slot, true otherwise, while a restore timer implies power is currently
     * off.
     */
    val scheduledPower = when {
        reference || retainedEmergency && now.toEpochMilli() >= positiveObservedThrough && positiveIntervals.any { within(it, now) } -> null
        definite != null && definite.fresh && definite.timerAllowed -> when {
            definite.eventAt(now) != null -> false
            definite.possibleAt(now) -> null
            plan?.eventAt(now)?.kind != Kind.PLANNED -> true
            else -> null
        }
        projectedTimer != null -> !projectedTimer.restore
        else -> when (projected?.bands?.getOrNull(((Duration.between(start, now).seconds) / 1800L).toInt())) {
            'c' -> true
            'h', 'u', 'e' -> false
            else -> null
        }
    }
    /**
     * A valid sensor reading always overrides the schedule.
     */
    val power = sensor ?: scheduledPower
    /**
     * Only when both sensor and power are null does the icon use the timeline cell at now.
     */
    val icon: Cell get() = sensor?.let { Cell(if (it) 'c' else 'e') } ?: power?.let { Cell(if (it) 'c' else 'e') } ?: cell(now)

    private val resolvedState by lazy { calculateState() }

    fun state(): CompactWidgetState = resolvedState

    // Definite exact times win, the projected timer comes next; reference days may fall back to a reference timer.
    private fun calculateState(): CompactWidgetState {
        // When the sensor contradicts the schedule, schedule-based timers are skipped.
        val occupied = sensor != null && sensor != scheduledPower
        var referencePower: Boolean? = null
        var outage: Instant? = null
        var restoration: Instant? = null
        var countdown: WidgetCountdown? = null
        if (!reference && !occupied && power != null && plan?.possibleAt(now) != true) {
            val source = definite
            if (snapshot != null && source != null && source.fresh && source.timerAllowed) {
                val current = snapshot.currentOutage(source, row?.lineId, now) { it.kind != Kind.PLANNED }
                // Looks at today and then tomorrow, taking the first fresh, timer-allowed plan
                // whose next outage does not start inside a possible window.
                val upcoming = (0L..1L).asSequence()
                    .map { offset -> CompactWidgetSchedule.outages(snapshot.day(date.plusDays(offset), row?.lineId, now)) }
                    .filter { it.fresh && it.timerAllowed }
                    .firstNotNullOfOrNull { nextPlan ->
                        nextPlan.next(now)?.takeIf { !nextPlan.possibleAt(it.start) }?.let { nextPlan to it }
                    }
                if (power == false && current != null) {
                    outage = CompactWidgetSchedule.start(snapshot, row?.lineId, source, current, now)
                    restoration = current.end
                } else if (power == true && upcoming != null) {
                    outage = upcoming.second.start
                    restoration = CompactWidgetSchedule.restoration(snapshot, row?.lineId, upcoming.first, upcoming.second, now)
                }
                // Power on counts down to the next outage, power off to restoration; past or
                // missing targets give no countdown.
                val target = if (power == true) outage else restoration
                countdown = target?.takeIf { it > now }?.let {
                    WidgetCountdown(power != true, it.toEpochMilli(), it.toEpochMilli())
                }
            } else {
                // Kept only when its direction fits the reading, e.g. power false with restore
                // true.
                countdown = projectedTimer?.takeIf { it.restore != power }
                if (countdown != null) {
                    if (countdown.restore) restoration = Instant.ofEpochMilli(countdown.target)
                    else outage = Instant.ofEpochMilli(countdown.target)
                }
            }
        }
        // The reference timer is used only without suspension, emergency or sensor, and outside
        // possible windows.
        if (reference && !suspended && !emergency && sensor == null && plan?.possibleAt(now) != true) {
            // A live stored reference countdown wins; otherwise a local timer is built when no
            // stored validUntil exists or it is still ahead, and any timer targeting a possible
            // window is dropped.
            val timer = (projected?.referenceCountdown?.takeIf { now.toEpochMilli() < minOf(it.target, it.validUntil) }
                ?: row?.takeIf { projected?.referenceCountdown?.validUntil.let { stored -> stored == null || stored > now.toEpochMilli() } }
                    ?.let { WidgetReferencePresentation.localTimer(it, now) })
                ?.takeIf { plan?.possibleAt(Instant.ofEpochMilli(it.target)) != true }
            if (timer != null) {
                if (timer.restore) restoration = Instant.ofEpochMilli(timer.target)
                else outage = Instant.ofEpochMilli(timer.target)
                // If resolve returns a value, its times replace the ones taken from the timer;
                // otherwise the timer times stand.
                row?.let { WidgetReferencePresentation.resolve(it, now, timer) }?.let { value ->
                    referencePower = value.power
                    outage = value.outage
                    restoration = value.restoration
                }
                countdown = timer
            }
        }
        return CompactWidgetState(row, power, outage, restoration, countdown, emergency, icon, referencePower)
    }

    /**
     * Priority runs: outside the day, past emergency history, retained emergency, suspension,
     * published plan, then projected bands.
     */
    fun cell(at: Instant): Cell {
        if (at < start || at >= end) return Cell('?', Hatch.UNKNOWN)
        history.firstOrNull { at < now && within(it, at, true) }?.let { return Cell('e') }
        // Open intervals end at positiveObservedThrough, so the red '?' branch is reached only by
        // intervals whose stated end runs past that point.
        if (retainedEmergency) positiveIntervals.firstOrNull { within(it, at, true, positiveObservedThrough) }?.let {
            return if (at.toEpochMilli() < positiveObservedThrough) Cell('e') else Cell('?', Hatch.RED)
        }
        if (suspended) {
            // For address_emergency reasons a slot counts as offline only before the rounded
            // estimated end, or always when no estimate exists, and it must also fall inside an
            // HOURLY publication part.
            val offline = (!reason.startsWith("address_emergency") || estimatedEnd?.let { at < DayPlan.roundHalf(it) } != false) &&
                publicationParts.any { it.start <= at && at < it.end && it.kind == Kind.HOURLY }
            // Emergency-backed suspensions hatch red when offline and green otherwise; other
            // suspensions hatch as unknown.
            return Cell('?', if (emergencyReason(reason) || notice != null) if (offline) Hatch.RED else Hatch.GREEN else Hatch.UNKNOWN)
        }
        if (plan?.publicationAvailable == true) {
            val event = parts.firstOrNull { it.start <= at && at < it.end }
            // An empty slot or an event without a kind reads as 'c'.
            val snapshotCode = event?.kind?.wire?.first() ?: 'c'
            // A slot the plan leaves empty but an elapsed revision covered is marked 'H'.
            if (event?.kind == null && elapsedPlan.any { it.start <= at && at < it.end }) return Cell('H')
            if (event?.unknown == true && event.kind == null && possible.any { it.start <= at && at < it.end }) return Cell(if (reference) 'M' else 'm', Hatch.POSSIBLE)
            // Reference days uppercase the code, 'p' always hatches as unknown, and unknown or
            // missing events give '?'.
            return if (event != null && !event.unknown) Cell(if (reference) snapshotCode.uppercaseChar() else snapshotCode, if (snapshotCode == 'p') Hatch.UNKNOWN else Hatch.NONE) else Cell('?', Hatch.UNKNOWN)
        }
        val intervalCode = projected?.bands?.getOrNull(((Duration.between(start, at).toMillis()) / 1_800_000L).toInt()) ?: '?'
        // Any '?', 'p' or 'P' band, or a '1' in the parallel uncertainBands string, hatches the
        // cell as unknown.
        val uncertain = intervalCode == '?' || intervalCode.equals('p', ignoreCase = true) || projected?.uncertainBands?.getOrNull(((Duration.between(start, at).toMillis()) / 1_800_000L).toInt()) == '1'
        return Cell(if (reference) intervalCode.uppercaseChar() else intervalCode, if (uncertain) Hatch.UNKNOWN else Hatch.NONE)
    }
}
