/*
 * Three widget tiers, each carrying a display label.
 */
package ua.callatix.pwa.parity

enum class WidgetTier(val label: String) { FREE("Free"), DONATE("donate"), PRO("Pro") }
