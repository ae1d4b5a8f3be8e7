/*
 * Packages a billing action as a Runnable. Kinds 0 and 3 expire a purchase through a Function2
 * callback, and kinds 1 and 2 handle a client connect timeout with a c_2 callback.
 */
package ua.callatix.pwa.parity;

import C0.c_2;

import com.android.billingclient.api.PurchasesUpdatedListener;

import kotlin.jvm.functions.Function2;

public final class DeferredRunner implements Runnable {
    public final int kind;
    public final PurchasesUpdatedListener owner;
    public final Object callback;

    /**
     * Although owner is typed PurchasesUpdatedListener, run casts it to PlayBadgeBilling or
     * PlaySubscriptionBilling, depending on kind.
     */
    public DeferredRunner(PurchasesUpdatedListener owner, Object callback, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> PlayBadgeBilling.expirePurchase((PlayBadgeBilling) owner, (Function2) callback);
            case 1 -> PlayBadgeBilling.onClientConnectTimeout((PlayBadgeBilling) owner, (c_2) callback);
            case 2 -> PlaySubscriptionBilling.onClientConnectTimeout((PlaySubscriptionBilling) owner, (c_2) callback);
            default -> PlaySubscriptionBilling.expirePurchase((PlaySubscriptionBilling) owner, (Function2) callback);
        }
    }
}
