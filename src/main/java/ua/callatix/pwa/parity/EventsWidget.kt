/*
 * Compact widget provider that differs only by selecting the EVENTS kind.
 */
package ua.callatix.pwa.parity

class EventsWidget : CompactWidgetProvider() {
    override val kind = CompactWidgets.Kind.EVENTS
}
