/*
 * Pairs a snapshot with its confirmed binding and generation string.
 */
package ua.callatix.widget

import ua.callatix.widget.core.Snapshot

data class BoundSnapshot(val binding: ConfirmedBinding, val generation: String, val snapshot: Snapshot)
