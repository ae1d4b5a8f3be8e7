/*
 * Adapts CompactWidgets.pendingIntentFor to a Kotlin Function2, taking kind then widgetId but
 * passing them in reverse order.
 */
package ua.callatix.pwa.parity;

import kotlin.jvm.functions.Function2;

public final class CompactWidgetInvoker implements Function2 {
	@Override
	public final Object invoke(Object kind, Object widgetId) {
		String kindName = (String) kind;
		return CompactWidgets.pendingIntentFor((Integer) widgetId, kindName);
	}
}
