/*
 * Holds the light palette as opaque color ints grouped by role: surfaces, inks, buttons,
 * selection, disabled and focus states, fields, message tones, navigation, outage categories,
 * sensor plots, loading and toast. Palette.app reads PAGE, CARD, INK, DIVIDER and BRAND from it
 * when the light appearance is active.
 */
package ua.callatix.widget

/**
 * Light counterpart of the fixed dark app palette.
 */
object LightThemeColors {
    /**
     * Each hex literal is too large for Int, so Kotlin types it as Long. toInt() keeps the low 32
     * bits, which gives the negative Int that Android color APIs expect for an opaque color.
     */
    val PAGE = 0xfff3f5ec.toInt()
    val CARD = 0xfffffef8.toInt()
    val INSET = 0xffe5ecdf.toInt()
    /**
     * Has the same value as CARD, and so do FOCUS_GAP and SENSOR_KEYLINE. Each is a separate
     * literal, so changing one leaves the others as they are.
     */
    val POPOVER = 0xfffffef8.toInt()
    val GROUP = 0xffdfe6d8.toInt()
    val DIVIDER = 0xffccd7c6.toInt()
    /**
     * DIVIDER, DISABLED_BORDER, SENSOR_GRID and LOADING_TRACK repeat this value. Palette.app uses
     * DIVIDER as its track color.
     */
    val CARD_BORDER = 0xffccd7c6.toInt()
    val INK = 0xff18291f.toInt()
    val MUTED = 0xff4d5c4e.toInt()
    val LINK = 0xff23543e.toInt()
    val ICON = 0xff24402e.toInt()
    val BRAND = 0xff416b2a.toInt()
    val BUTTON = 0xffe2ebd6.toInt()
    val BUTTON_HOVER = 0xffd7e3c8.toInt()
    val BUTTON_PRESSED = 0xffc9d9b6.toInt()
    val BUTTON_BORDER = 0xff657854.toInt()
    val BUTTON_INK = 0xff24402e.toInt()
    val PRIMARY = 0xff286047.toInt()
    val PRIMARY_HOVER = 0xff22563e.toInt()
    val PRIMARY_PRESSED = 0xff19452f.toInt()
    val PRIMARY_INK = 0xffffffff.toInt()
    val SELECTED = 0xffc1d99a.toInt()
    val SELECTED_BORDER = 0xff526a38.toInt()
    val SELECTED_INK = 0xff18291f.toInt()
    val DISABLED_FILL = 0xffebefe6.toInt()
    val DISABLED_BORDER = 0xffccd7c6.toInt()
    val DISABLED_INK = 0xff74816b.toInt()
    val FOCUS = 0xff315c28.toInt()
    val FOCUS_GAP = 0xfffffef8.toInt()
    val FIELD = 0xfff8faf3.toInt()
    val FIELD_BORDER = 0xff657854.toInt()
    val FIELD_INK = 0xff18291f.toInt()
    val PLACEHOLDER = 0xff53664c.toInt()
    val DANGER_SOFT = 0xfff9eae5.toInt()
    val DANGER_INK = 0xff7d3832.toInt()
    val DANGER_BORDER = 0xffa45d54.toInt()
    val DANGER = 0xff9b352c.toInt()
    val DANGER_ON = 0xffffffff.toInt()
    val WARNING_SOFT = 0xfffaedd0.toInt()
    val WARNING_INK = 0xff77531b.toInt()
    val WARNING_BORDER = 0xff98733a.toInt()
    val SUCCESS_SOFT = 0xffe2ebd6.toInt()
    val SUCCESS_INK = 0xff205c32.toInt()
    val INFO_SOFT = 0xffe7eee5.toInt()
    val INFO_INK = 0xff294b38.toInt()
    val NAV = 0xfff3f5ec.toInt()
    val NAV_REST = 0xff52654f.toInt()
    /**
     * Repeats the value of SELECTED, just as UNREAD_DOT and LOADING_ACTIVE repeat BRAND; each must
     * be edited on its own.
     */
    val NAV_SELECTED = 0xffc1d99a.toInt()
    val NAV_SELECTED_INK = 0xff14251e.toInt()
    val UNREAD_DOT = 0xff416b2a.toInt()
    val TILE_CLEAR = 0xfff8faf3.toInt()
    val TILE_INK = 0xff20382c.toInt()
    val OUTAGE_ICON = 0xff203227.toInt()
    val HOURLY = 0xffe9ba59.toInt()
    val PLANNED = 0xffc6b3e1.toInt()
    val UNPLANNED = 0xffb59acb.toInt()
    val EMERGENCY = 0xffeb9b8b.toInt()
    val UNKNOWN = 0xffd3ddce.toInt()
    val UNKNOWN_HATCH = 0xff61755d.toInt()
    val UNKNOWN_INK = 0xff334c39.toInt()
    val CURRENT_HOUR = 0xff284c25.toInt()
    val SENSOR_ON = 0xff205c32.toInt()
    val SENSOR_OFF = 0xff9b352c.toInt()
    val SENSOR_UNKNOWN = 0xff536a5e.toInt()
    val SENSOR_KEYLINE = 0xfffffef8.toInt()
    val SENSOR_PLOT = 0xfff8faf3.toInt()
    val SENSOR_GRID = 0xffccd7c6.toInt()
    val SENSOR_AXIS = 0xff4d5c4e.toInt()
    val FORECAST = 0xff536a5e.toInt()

    val WEATHER_HOUR = 0xffe2ebd6.toInt()
    val LOADING_TRACK = 0xffccd7c6.toInt()
    val LOADING_ACTIVE = 0xff416b2a.toInt()
    val TOAST = 0xff24402e.toInt()
    val TOAST_INK = 0xffffffff.toInt()
}
