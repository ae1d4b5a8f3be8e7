/*
 * Describes one slice of time with an optional kind and an unknown flag.
 */
package ua.callatix.widget.next

import java.time.Instant

data class Part(val start: Instant, val end: Instant, val kind: Kind?, val unknown: Boolean)
