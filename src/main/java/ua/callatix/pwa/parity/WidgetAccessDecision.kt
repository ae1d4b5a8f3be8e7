/*
 * Three-way widget access result; UNKNOWN means access could not be verified.
 */
package ua.callatix.pwa.parity

enum class WidgetAccessDecision { ALLOWED, BLOCKED, UNKNOWN }
