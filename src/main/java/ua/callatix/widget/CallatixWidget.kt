/*
 * Declares the widget class, which inherits all of its behaviour from DetailedWidget.
 */
package ua.callatix.widget

import ua.callatix.pwa.parity.DetailedWidget

class CallatixWidget : DetailedWidget()
