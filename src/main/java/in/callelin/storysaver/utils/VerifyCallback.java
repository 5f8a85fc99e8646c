/*
 * Handles the verification server's answer for one purchase. A JSON answer is parsed into a
 * premium flag and expiry timestamp, stored through AppDelegate, then either acknowledged with the
 * billing client, whose reply AckCallback and AckRunnable forward, or reported at once by
 * SuccessRunnable. A reply through onResponse maps to INVALID_TOKEN and a failed request to
 * NETWORK_ERROR, each posted on the activity's UI thread. The helper classes read this object's
 * package-private fields.
 */
package in.callelin.storysaver.utils;

import com.android.billingclient.api.Purchase;

import in.callelin.storysaver.AppDelegate;

import org.json.JSONException;
import org.json.JSONObject;

import model.SubscriptionStatus;

class VerifyCallback implements ApiClient.ApiCallback {

    final PurchaseManager purchaseManager;
    final Purchase purchase;
    final PurchaseManager.PurchaseCallback callback;

    VerifyCallback(
            PurchaseManager purchaseManager, Purchase purchase, PurchaseManager.PurchaseCallback callback) {
        this.purchaseManager = purchaseManager;
        this.purchase = purchase;
        this.callback = callback;
    }

    @Override
    public void onResponse(String response) {
        // Any reply delivered here is reported as INVALID_TOKEN, whatever its text.
        purchaseManager.activity.runOnUiThread(
                new InvalidTokenRunnable(this));
    }

    @Override
    public void onError() {
        purchaseManager.activity.runOnUiThread(
                new NetworkErrorRunnable(this));
    }

    @Override
    public void onJsonResponse(String jsonObject) throws JSONException {
        // Malformed JSON throws JSONException to the caller before any status is stored or
        // callback runs. optBoolean and optLong give false and 0 for a missing key, so a body of
        // {"isPremium":true} stores premium with expiry 0.
        JSONObject json = new JSONObject(jsonObject);
        boolean premium = json.optBoolean("isPremium");
        long expiryTime = json.optLong("timestamp");
        // The SKU choice mirrors handlePurchase: MONTH if the purchase lists it, otherwise YEAR.
        SubscriptionStatus localSubscription =
                new SubscriptionStatus(
                        premium,
                        purchase
                                .getSkus()
                                .contains(PurchaseManager.Subscription.MONTH.getSku())
                                ? PurchaseManager.Subscription.MONTH.getSku()
                                : PurchaseManager.Subscription.YEAR.getSku(),
                        expiryTime);
        // The status is saved before the acknowledge request is sent.
        AppDelegate.setPurchase(purchaseManager.activity, localSubscription);
        // Purchases that are not yet acknowledged are acknowledged before the result is reported
        if (!purchase.isAcknowledged()) {
            com.android.billingclient.api.AcknowledgePurchaseParams params =
                    com.android.billingclient.api.AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            // Acknowledges with the same token that was verified; AckCallback posts the premium
            // flag back to the UI thread once the request completes.
            purchaseManager.billingClient.acknowledgePurchase(
                    params,
                    new AckCallback(this, premium));
        } else {
            purchaseManager.activity.runOnUiThread(
                    new SuccessRunnable(this, premium));
        }
    }
}
