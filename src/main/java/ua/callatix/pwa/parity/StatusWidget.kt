/*
 * Declares the status widget by giving CompactWidgetProvider the STATUS kind.
 */
package ua.callatix.pwa.parity

internal class StatusWidget : CompactWidgetProvider() {
    override val kind = CompactWidgets.Kind.STATUS
}
