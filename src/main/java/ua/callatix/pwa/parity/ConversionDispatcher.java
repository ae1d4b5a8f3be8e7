/*
 * Implements Function1 as one mapper whose behaviour is picked by kind: each case casts the raw
 * argument to the type its static helper expects and returns that helper's result. One instance
 * can therefore stand in for a lambda over cells, integers, throwables, bytes, rows, spans, day
 * plans, characters or pairs. The argument's runtime type must match the kind, or the cast throws
 * ClassCastException.
 */
package ua.callatix.pwa.parity;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;

import ua.callatix.widget.next.DayPlan;
import ua.callatix.widget.next.Span;
import ua.callatix.widget.next.WidgetRow;

public final class ConversionDispatcher implements Function1 {
    public final int kind;

    public ConversionDispatcher(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object object) {
        switch (this.kind) {
            case 0: {
                return WidgetViews.Day.transformCell((WidgetTimeline.Cell)object);
            }
            case 1: {
                return CompactWidgets.pendingIntentById((Integer)object);
            }
            case 2: {
                return NativeGoogleDiagnostic.unwrapCause((Throwable)object);
            }
            case 3: {
                return PlayBadgeOffer.formatHexByte((Byte)object);
            }
            case 4: {
                return PlaySubscriptionOffer.formatHexByte((Byte)object);
            }
            case 5: {
                return PushRegistrationPolicy.causeOf((Throwable)object);
            }
            case 6: {
                return WidgetBackgroundPush.toHex((Byte)object);
            }
            // Cases 7 to 10 apply four different WidgetCache checks to the same WidgetRow argument
            // type.
            case 7: {
                return WidgetCache.hasLineId((WidgetRow)object);
            }
            case 8: {
                return WidgetCache.hasSnapshot((WidgetRow)object);
            }
            case 9: {
                return WidgetCache.hasDays((WidgetRow)object);
            }
            case 10: {
                return WidgetCache.hasLineIdOrNull((WidgetRow)object);
            }
            case 11: {
                return WidgetLogout.hexByte((Byte)object);
            }
            case 12: {
                return WidgetRenderMemo.byteToHex((Byte)object);
            }
            case 13: {
                return WidgetTimeline.mapSpan((Span)object);
            }
            case 14: {
                return WidgetTimeline.mapDayPlan((DayPlan)object);
            }
            case 15: {
                return WidgetViews.transformCell((WidgetTimeline.Cell)object);
            }
            case 16: {
                return WidgetViews.mapChar((Character)object);
            }
            case 17: {
                return WidgetViews.mapPair((Pair)object);
            }
        }
        // Reached for kind 18 and any other value outside 0 to 17, including negatives; the
        // argument must then be a WidgetTimeline.Cell.
        return WidgetViews.convertCell((WidgetTimeline.Cell)object);
    }

}
