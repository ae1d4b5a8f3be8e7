/*
 * Acts as a Function1 over widget data. Kinds 0 to 2 match a WidgetRow against a set, a string id
 * or another row through WidgetCache, and any other kind passes a Long to
 * WidgetTimeline.refreshAt.
 */
package ua.callatix.pwa.parity;

import java.util.LinkedHashSet;

import kotlin.jvm.functions.Function1;

import ua.callatix.widget.next.WidgetRow;

public final class CacheDispatcher implements Function1 {
    public final int kind;
    public final Object owner;

    public CacheDispatcher(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object invoke(Object obj) {
        return switch (kind) {
            case 0 -> WidgetCache.containsRowId((LinkedHashSet) owner, (WidgetRow) obj);
            case 1 -> WidgetCache.idEquals((String) owner, (WidgetRow) obj);
            case 2 -> WidgetCache.sameId((WidgetRow) owner, (WidgetRow) obj);
            // The Long is unboxed, so a null argument here throws NullPointerException.
            default -> WidgetTimeline.refreshAt((WidgetTimeline) owner, ((Long) obj).longValue());
        };
    }
}
