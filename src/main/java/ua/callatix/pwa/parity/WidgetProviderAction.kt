/*
 * Names the three actions for a widget provider: keep, enable or remove.
 */
package ua.callatix.pwa.parity

enum class WidgetProviderAction { KEEP, ENABLE, REMOVE }
