// Stand-in for Google Play Billing 4 (com.android.billingclient:billing): plays the store app, which is not here.
// See BillingClient for how the stand-in store behaves and for its test hooks.
package com.android.billingclient.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

/** A purchase held by the stand-in store (a snapshot: the store hands out copies). */
public class Purchase {

    private final String purchaseToken;
    private final ArrayList<String> skus;
    private final int purchaseState;
    private final boolean acknowledged;

    Purchase(String purchaseToken, List<String> skus, int purchaseState, boolean acknowledged) {
        this.purchaseToken = purchaseToken;
        this.skus = new ArrayList<>(skus);
        this.purchaseState = purchaseState;
        this.acknowledged = acknowledged;
    }

    /** One of {@link PurchaseState}. */
    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public ArrayList<String> getSkus() {
        return new ArrayList<>(skus);
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    @Override
    public String toString() {
        return "Purchase{token=" + purchaseToken + ", skus=" + skus + ", state=" + purchaseState
                + ", acknowledged=" + acknowledged + "}";
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }
}
