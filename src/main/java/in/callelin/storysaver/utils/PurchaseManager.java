/*
 * Wraps the Google Play Billing client for the app's two subscriptions: it connects, lists product
 * details, launches purchase or plan-change flows and checks existing purchases. Every purchased
 * item, whether from a new purchase or a restore, goes through handlePurchase, which sends its
 * token and SKU to the server through ApiClient; VerifyCallback then stores the status and
 * acknowledges the purchase. Results reach callers as PurchaseResult values or booleans posted on
 * the activity's UI thread. startConnection has to report success before the query and launch
 * methods can reach the billing service, and disconnect ends that session.
 */
package in.callelin.storysaver.utils;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import in.callelin.storysaver.AppDelegate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.SubscriptionStatus;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsResponseListener;

public class PurchaseManager {

    /**
     * Package-private so VerifyCallback and the runnables can post to its UI thread and pass it to
     * AppDelegate when storing status.
     */
    final Activity activity;

    /**
     * Receives the outcome of flows started by launchPurchaseFlow; it may be null, and then
     * purchase updates are ignored entirely.
     */
    private final PurchaseResultListener listener;

    /**
     * Package-private so VerifyCallback can acknowledge a verified purchase on this same
     * connection.
     */
    final BillingClient billingClient;
    /**
     * Posts purchase tokens to the server endpoint "verify"; each answer arrives through a
     * VerifyCallback.
     */
    private final ApiClient verifier;

    public PurchaseManager(Activity activity, PurchaseResultListener listener) {
        this.activity = activity;
        // The purchasesUpdatedListener field, though written below, is initialized before the
        // constructor body runs, so the builder receives a non-null listener.
        // enablePendingPurchases lets purchases arrive in the PENDING state, which handlePurchase
        // reports as PENDING instead of verifying.
        this.billingClient = BillingClient
                .newBuilder(activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        // The update callback reads this field when an update arrives, not when the client is
        // built, so assigning it after the builder still takes effect.
        this.listener = listener;
        this.verifier = new ApiClient(activity);
    }

    /**
     * Receives the result of each launched billing flow and turns it into PurchaseResult values
     * for the listener: OK with a list verifies each purchase, OK without a list gives EMPTY_LIST,
     * cancellation gives CANCELLED, an owned item gives OWNED and any other code gives ERROR.
     */
    private final PurchasesUpdatedListener purchasesUpdatedListener =
            new PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(
                        BillingResult billingResult,
                        List<Purchase> purchases) {
                    // With no listener nothing is verified either, so purchases arriving here are
                    // neither verified nor acknowledged by this path.
                    if (listener == null) return;
                    int responseCode = billingResult.getResponseCode();
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        if (purchases == null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onPurchaseResult(PurchaseResult.EMPTY_LIST);
                                }
                            });
                            return;
                        }
                        // Each purchase is verified on its own, so a list of two purchases
                        // produces two onPurchaseResult calls.
                        for (Purchase purchase : purchases) {
                            // A verified premium flag of true becomes PURCHASED and false becomes
                            // ERROR, while PENDING, UNSPECIFIED, INVALID_TOKEN and NETWORK_ERROR
                            // pass through unchanged.
                            handlePurchase(purchase, new PurchaseCallback() {
                                @Override
                                public void onResult(boolean isPurchased) {
                                    // The callback is already invoked on the UI thread by the
                                    // runnables; posting again keeps the listener on that thread
                                    // whichever path produced the result.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onPurchaseResult(isPurchased ? PurchaseResult.PURCHASED : PurchaseResult.ERROR);
                                        }
                                    });
                                }

                                @Override
                                public void onError(PurchaseResult purchase) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onPurchaseResult(purchase);
                                        }
                                    });
                                }
                            });
                        }
                    } else if (billingResult.getResponseCode() == (BillingClient.BillingResponseCode.USER_CANCELED)) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onPurchaseResult(PurchaseResult.CANCELLED);
                            }
                        });
                    } else if (billingResult.getResponseCode() ==
                            (BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onPurchaseResult(PurchaseResult.OWNED);
                            }
                        });
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onPurchaseResult(PurchaseResult.ERROR);
                            }
                        });
                    }
                }
            };

    /**
     * Routes one purchase by state: PURCHASED goes to server verification, while PENDING and any
     * other state are reported through the callback on the UI thread without contacting the
     * server.
     */
    private void handlePurchase(Purchase purchase, PurchaseCallback callback) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Completed purchases are verified by the server before they are acknowledged
            Map<String, String> params = new HashMap<>();
            params.put("token", purchase.getPurchaseToken());
            // The SKU sent is MONTH's if the purchase lists it, otherwise YEAR's; for example a
            // purchase listing only "storysaver.year", or any unrelated SKU, is sent as
            // "storysaver.year". VerifyCallback repeats this choice when storing the status.
            params.put(
                    "sku",
                    purchase.getSkus().contains(Subscription.MONTH.getSku())
                            ? Subscription.MONTH.getSku()
                            : Subscription.YEAR.getSku());
            // VerifyCallback carries this manager, the purchase and the callback so the reply can
            // update stored status and acknowledge the purchase on the same client.
            verifier.post("verify", params, new VerifyCallback(this, purchase, callback));
        } else if (purchase.getPurchaseState() == (Purchase.PurchaseState.PENDING)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onError(PurchaseResult.PENDING);
                }
            });
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onError(PurchaseResult.UNSPECIFIED);
                }
            });
        }
    }

    /**
     * Asks for details of both subscription SKUs and hands the listener either the returned list
     * or null, on the UI thread.
     */
    public void querySkuDetails(SkuDetailsListener skuDetailsListener) {
        List<String> skuList = new ArrayList<>();
        skuList.add(Subscription.MONTH.getSku());
        skuList.add(Subscription.YEAR.getSku());

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        // "subs" is the billing library's subscription product type, so only subscription products
        // are looked up.
        params.setSkusList(skuList).setType("subs");
        billingClient.querySkuDetailsAsync(
                params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(
                            BillingResult billingResult, List<SkuDetails> skuDetails) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Null covers both failure and an empty answer: OK with zero
                                // details gives null, any non-OK code gives null, and only OK with
                                // at least one item passes the list through.
                                skuDetailsListener.onSkuDetails(
                                        billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                                ? skuDetails.size() != 0 ? skuDetails : null
                                                : null);
                            }
                        });
                    }
                });
    }

    public void disconnect() {
        // Only a ready client is closed; calling this before startConnection, or a second time,
        // does nothing.
        if (billingClient.isReady()) {
            billingClient.endConnection();
        }
    }

    /**
     * Lists the user's subscription purchases without verifying them; the listener is called only
     * when the query answers OK, so on any failure it is never called.
     */
    public void queryPurchases(PurchasesListener purchasesListener) {
        billingClient.queryPurchasesAsync(
                "subs",
                new com.android.billingclient.api.PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(
                            BillingResult billingResult,
                            List<Purchase> purchases) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    purchasesListener.onPurchases(purchases);
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Reports true only for a setup code of OK. A later disconnection reports false to the same
     * listener, so it can receive false after an earlier true. The listener runs on the library's
     * callback thread, not posted to the UI thread.
     */
    public void startConnection(final AckListener ackListener) {
        billingClient.startConnection(
                new com.android.billingclient.api.BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        ackListener.onAcknowledged(
                                billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK);
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        ackListener.onAcknowledged(false);
                    }
                });
    }

    public boolean isReady() {
        return billingClient.isReady();
    }

    /**
     * Re-checks each current subscription purchase through the same server verification and
     * acknowledgement path as a new purchase.
     */
    public void restorePurchases(final PurchaseCallback purchaseCallback) {
        billingClient.queryPurchasesAsync("subs", new com.android.billingclient.api.PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // With one or more purchases, handlePurchase runs for each, so the callback
                    // fires once per purchase rather than once overall.
                    if (purchases.size() > 0) {
                        for (Purchase purch : purchases) {
                            handlePurchase(purch, purchaseCallback);
                        }
                    } else {
                        // No purchases means no active subscription: the stored status is reset to
                        // not premium with an empty SKU and expiry 0 before false is reported.
                        SubscriptionStatus subscription = new SubscriptionStatus(false, "", 0);
                        AppDelegate.setPurchase(activity, subscription);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                purchaseCallback.onResult(false);
                            }
                        });
                    }
                } else {
                    // Any non-OK query result is reported as NETWORK_ERROR, whatever the actual
                    // response code was.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            purchaseCallback.onError(PurchaseResult.NETWORK_ERROR);
                        }
                    });
                }
            }
        });
    }

    /**
     * Starts a new subscription purchase; the outcome arrives later through
     * purchasesUpdatedListener, not as a return value.
     */
    public void launchPurchaseFlow(SkuDetails skuDetails) {
        BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        billingClient.launchBillingFlow(activity, purchaseParams);
    }

    /**
     * Starts a change of plan, passing profileId as the purchase token of the subscription being
     * replaced; DEFERRED proration makes the new plan take effect when the current one renews. The
     * outcome arrives through purchasesUpdatedListener.
     */
    public void launchPurchaseFlowForProfile(SkuDetails skuDetails, String profileId) {
        BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                .setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder().setOldSkuPurchaseToken(profileId).setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.DEFERRED).build())
                .setSkuDetails(skuDetails)
                .build();
        billingClient.launchBillingFlow(activity, purchaseParams);
    }

    /**
     * Per-purchase outcome: onResult carries the server's premium flag, onError a PurchaseResult
     * for any case that ended before a premium answer.
     */
    public interface PurchaseCallback {

        void onResult(boolean isPurchased);

        void onError(PurchaseResult purchase);
    }

    public interface PurchaseResultListener {

        void onPurchaseResult(PurchaseResult purchase);
    }

    public interface PurchasesListener {

        void onPurchases(List<Purchase> purchases);
    }

    public interface SkuDetailsListener {

        void onSkuDetails(List<SkuDetails> skuDetails);
    }

    public interface AckListener {

        void onAcknowledged(boolean isAcknowledged);
    }

    /**
     * The two subscription products; their SKU strings are used by the detail query, the
     * verification request and the stored status.
     */
    public enum Subscription {
        MONTH("storysaver.month"),
        YEAR("storysaver.year");

        private final String sku;

        Subscription(String sku) {
            this.sku = sku;
        }

        public String getSku() {
            return sku;
        }
    }

    /**
     * PURCHASED, CANCELLED, OWNED, ERROR and EMPTY_LIST come only from purchasesUpdatedListener
     * here; PENDING, UNSPECIFIED, NETWORK_ERROR and INVALID_TOKEN come from handlePurchase,
     * restorePurchases and the verification runnables.
     */
    public enum PurchaseResult {
        PURCHASED,
        PENDING,
        NETWORK_ERROR,
        INVALID_TOKEN,
        CANCELLED,
        OWNED,
        UNSPECIFIED,
        ERROR,
        EMPTY_LIST,
    }
}
