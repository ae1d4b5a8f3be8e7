/*
 * Binds the compact widget provider to the MINI kind and inherits everything else.
 */
package ua.callatix.pwa.parity

class MiniWidget : CompactWidgetProvider() {
    override val kind = CompactWidgets.Kind.MINI
}
