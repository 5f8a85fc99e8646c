// Stand-in for Google Play Billing 4 (com.android.billingclient:billing): plays the store app, which is not here.
// See BillingClient for how the stand-in store behaves and for its test hooks.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {

    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
