/*
 * Exposes the parity CompactWidget under this package without adding anything.
 */
package ua.callatix.widget

class CompactWidget : ua.callatix.pwa.parity.CompactWidget()
