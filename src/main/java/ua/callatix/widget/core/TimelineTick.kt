/*
 * One timeline instant with an optional label and a major flag.
 */
package ua.callatix.widget.core

import java.time.Instant

data class TimelineTick(val at: Instant, val label: String?, val major: Boolean)
