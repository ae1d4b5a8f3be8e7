/*
 * Immutable snapshot of what a compact widget shows: the chosen row, power state, outage and
 * restoration instants and an optional countdown. Derived getters turn these into the label,
 * status text and icon.
 */
package ua.callatix.pwa.parity

import java.time.Instant
import ua.callatix.widget.next.Kind
import ua.callatix.widget.next.WidgetCountdown
import ua.callatix.widget.next.WidgetRow

data class CompactWidgetState @JvmOverloads constructor(
    val row: WidgetRow?,
    val power: Boolean?,
    val outage: Instant?,
    val restoration: Instant?,
    val countdown: WidgetCountdown?,
    val emergency: Boolean = false,
    val icon: WidgetTimeline.Cell = WidgetTimeline.Cell(
        when (power) {
            /**
             * Unless passed in, the icon cell follows power, with its own marker for null.
             */
            true -> 'c'
            false -> 'e'
            null -> '?'
        },
    ),
    val referencePower: Boolean? = null,
) {
    // Falls back to referencePower only when power is null. status and powerStatus still read
    // power alone.
    val displayPower get() = power ?: referencePower

    // A blank name falls through to the label, then to a fixed prompt.
    val label
        get() = row?.name?.takeIf(String::isNotBlank)
            ?: row?.label?.takeIf(String::isNotBlank)
            ?: "Оберіть адресу"

    val status
        get() = when {
            emergency -> "Аварія"
            // Emergency outranks everything. Unknown power with a countdown shows the hourly
            // kind's title.
            power == null && countdown != null -> Kind.HOURLY.title
            else -> powerStatus
        }

    val powerStatus
        get() = when (power) {
            true -> "Світло є"
            false -> "Світла немає"
            null -> "Стан невідомий"
        }
}
