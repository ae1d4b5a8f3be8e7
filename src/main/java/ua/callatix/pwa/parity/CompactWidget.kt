/*
 * Reuses DetailedWidget with its detailed flag forced off, giving the compact variant.
 */
package ua.callatix.pwa.parity

open class CompactWidget : DetailedWidget() {
    override val detailed get() = false
}
