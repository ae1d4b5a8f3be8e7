/*
 * Bundles the five colors a widget draws with and builds them from the current appearance setting.
 */
package ua.callatix.widget

import android.content.Context

/**
 * Snapshot of the app palette: background, surface, ink, track and accent colors.
 */
data class Palette(
    val background: Int,
    val surface: Int,
    val ink: Int,
    val track: Int,
    val accent: Int,
) {
    companion object {
        /**
         * Picks the light or the dark app palette according to [AppAppearance].
         */
        fun app(context: Context): Palette {
            // Light mode maps PAGE, CARD, INK, DIVIDER and BRAND to background, surface, ink,
            // track and accent.
            if (AppAppearance.light(context)) {
                val c = LightThemeColors
                return Palette(c.PAGE, c.CARD, c.INK, c.DIVIDER, c.BRAND)
            }
            // The dark colors are inline literals in the same constructor order.
            return Palette(
                0xff14251e.toInt(),
                0xff20382c.toInt(),
                0xfff0f3e8.toInt(),
                0xff43594c.toInt(),
                0xffc1d99a.toInt(),
            )
        }
    }
}
