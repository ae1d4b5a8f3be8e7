/*
 * Binds an owner, an extra object and two strings to one of three static handlers, giving a
 * Function1 whose argument becomes the last parameter of that handler. The kind passed to the
 * constructor must match the types stored in owner and extra, because invoke casts them for the
 * chosen handler.
 */
package ua.callatix.pwa.parity;

import com.android.billingclient.api.ProductDetails;

import android.webkit.WebMessagePort;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ArgDispatcher implements Function1 {
    public final int kind;
    public final Object owner;
    public final Object extra;
    public final String first;
    public final String second;

    public ArgDispatcher(Object owner, Object extra, String first, String second, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.extra = extra;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke(Object value) {
        // Any kind other than 0 or 1 takes the PlaySubscriptionBilling branch.
        return switch (kind) {
            case 0 -> EmbeddedPwaActivity.onSetupStatus((EmbeddedPwaActivity) owner, (WebMessagePort) extra, first, second, (String) value);
            case 1 -> PlayBadgeBilling.launchPurchaseFlow((PlayBadgeBilling) owner, (Function2) extra, first, second, (ProductDetails) value);
            default -> PlaySubscriptionBilling.launchPurchaseFlow((PlaySubscriptionBilling) owner, (Function2) extra, first, second, (ProductDetails) value);
        };
    }
}
