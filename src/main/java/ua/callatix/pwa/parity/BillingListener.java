/*
 * Adapts the product-details callback to the handlers of the two billing classes, forwarding
 * the result pair together with target, a Function1 supplied at construction.
 */
package ua.callatix.pwa.parity;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsResult;

import kotlin.jvm.functions.Function1;

public final class BillingListener implements ProductDetailsResponseListener {
    public final int kind;
    public final Object target;

    public BillingListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult details) {
        // Kind 0 selects PlayBadgeBilling; every other kind selects PlaySubscriptionBilling.
        switch (kind) {
            case 0:
                PlayBadgeBilling.onProductDetailsResult((Function1) this.target, billingResult, details);
                return;
            default:
                PlaySubscriptionBilling.onProductDetailsResult((Function1) this.target, billingResult, details);
                return;
        }
    }
}
