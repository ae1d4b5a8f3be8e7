/*
 * Adapts the q_2 callback to the product-details handlers of the two billing classes, forwarding
 * the result pair together with target, a Function1 supplied at construction.
 */
package ua.callatix.pwa.parity;

import C.q_2;

import C0.p_2;

import kotlin.jvm.functions.Function1;

public final class BillingListener implements q_2 {
    public final int kind;
    public final Object target;

    public BillingListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public void a(C0.h_2 billingResult, p_2 productDetails) {
        // Kind 0 selects PlayBadgeBilling; every other kind selects PlaySubscriptionBilling.
        switch (kind) {
            case 0:
                PlayBadgeBilling.onProductDetailsResult((Function1) this.target, billingResult, productDetails);
                return;
            default:
                PlaySubscriptionBilling.onProductDetailsResult((Function1) this.target, billingResult, productDetails);
                return;
        }
    }
}
