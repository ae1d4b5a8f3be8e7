/*
 * Turns one of four static calls into a Function0, with owner as their only argument. The kind
 * picks the call, and owner must be of the type that call casts to, or invoke throws
 * ClassCastException.
 */
package ua.callatix.pwa.parity;

import kotlin.jvm.functions.Function0;

public final class ThunkInvoker implements Function0 {
    public final int kind;
    public final Object owner;

    public ThunkInvoker(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        return switch (kind) {
            case 0 -> PlayBadgeBilling.readPresentationScript((PlayBadgeBilling) owner);
            case 1 -> PlaySubscriptionBilling.readPresentationScript((PlaySubscriptionBilling) owner);
            case 2 -> WidgetPinActivity.finishActivity((WidgetPinActivity) owner);
            default -> WidgetTimeline.refresh((WidgetTimeline) owner);
        };
    }
}
