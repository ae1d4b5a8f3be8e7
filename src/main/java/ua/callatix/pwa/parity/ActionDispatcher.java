/*
 * Routes a single invoke argument to one of six static handlers, chosen by kind. The owner and
 * extra captured at construction fill the leading parameters, and value is cast to the type the
 * chosen handler expects, so kind must agree with the stored types.
 */
package ua.callatix.pwa.parity;

import com.android.billingclient.api.ProductDetails;

import android.net.Uri;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ActionDispatcher implements Function1 {
    public final int kind;
    public final Object owner;
    public final Object extra;

    public ActionDispatcher(int kind, Object owner, Object extra) {
        this.kind = kind;
        this.owner = owner;
        this.extra = extra;
    }

    @Override
    public final Object invoke(Object value) {
        return switch (kind) {
            case 0 -> EmbeddedPwaChromeClient.resolveLocationPrompt((EmbeddedPwaActivity) owner, (EmbeddedPwaActivity.LocationPrompt) extra, (Boolean) value);
            case 1 -> PlayBadgeBilling.onOfferSelected((PlayBadgeBilling) owner, (Function2) extra, (ProductDetails) value);
            // For kinds 2 and 3, owner holds the Function1 callback and extra holds the billing
            // object, the reverse of kinds 1 and 4.
            case 2 -> PlayBadgeBilling.queryProductWhenReady((Function1) owner, (PlayBadgeBilling) extra, (Boolean) value);
            case 3 -> PlaySubscriptionBilling.queryProductWhenReady((Function1) owner, (PlaySubscriptionBilling) extra, (Boolean) value);
            case 4 -> PlaySubscriptionBilling.onOfferSelected((PlaySubscriptionBilling) owner, (Function2) extra, (ProductDetails) value);
            default -> WidgetPinActivity.launchPinnedChoice((WidgetPinActivity) owner, (Uri) extra, (WidgetChoice) value);
        };
    }
}
