/*
 * Bridges the billing library's acknowledgement reply back to verification: when an acknowledge
 * request completes, it posts an AckRunnable on the activity's UI thread carrying the verified
 * premium flag.
 */
package in.callelin.storysaver.utils;

import com.android.billingclient.api.BillingResult;

class AckCallback implements com.android.billingclient.api.AcknowledgePurchaseResponseListener {

    final VerifyCallback verifyCallback;
    final boolean premium;

    AckCallback(VerifyCallback verifyCallback, boolean premium) {
        this.verifyCallback = verifyCallback;
        this.premium = premium;
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        verifyCallback.purchaseManager.activity.runOnUiThread(
                new AckRunnable(this));
    }
}
