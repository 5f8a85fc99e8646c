// Stand-in for Google Play Billing 4 (com.android.billingclient:billing): plays the store app, which is not here.
//
// How the stand-in store behaves:
// - startConnection answers OK on the main looper; from then on isReady() is true. endConnection ends
//   the client for good (isReady() false; a later startConnection answers SERVICE_DISCONNECTED).
// - Calls on a client that is not ready answer SERVICE_DISCONNECTED.
// - Products come from billing-products.json: the class-path resource "/billing-products.json"
//   (stubs/billing-products.json, put on the class path by the build), else the file
//   stubs/billing-products.json under the working directory. querySkuDetailsAsync answers OK with the
//   products whose sku is asked for and whose type matches.
// - The store holds purchases in a static list shared by all clients; it starts empty.
// - launchBillingFlow returns OK (the flow "opened") and then answers the PurchasesUpdatedListener:
//   USER_CANCELED with no purchase list (nobody pays), unless a test has called setNextPurchaseResult.
// - queryPurchasesAsync answers OK with the held purchases of that type (copies).
// - acknowledgePurchase marks the held purchase with that token acknowledged and answers OK, or
//   ITEM_NOT_OWNED when no held purchase has that token.
// - Every listener call is posted to the main looper (new Handler(Looper.getMainLooper())).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    // ---- the stand-in store (static: one store for every client) ----

    private static final String PRODUCTS_RESOURCE = "/billing-products.json";
    private static final String PRODUCTS_FILE = "stubs/billing-products.json";

    private static final Object STORE_LOCK = new Object();
    private static final List<Held> HELD = new ArrayList<>();
    private static NextPurchase nextPurchase;
    private static int tokenCounter;

    private static final class Held {
        final String token;
        final String sku;
        final String type;
        final int state;
        boolean acknowledged;

        Held(String token, String sku, String type, int state, boolean acknowledged) {
            this.token = token;
            this.sku = sku;
            this.type = type;
            this.state = state;
            this.acknowledged = acknowledged;
        }

        Purchase snapshot() {
            return new Purchase(token, Collections.singletonList(sku), state, acknowledged);
        }
    }

    private static final class NextPurchase {
        final int responseCode;
        final String token;
        final int state;

        NextPurchase(int responseCode, String token, int state) {
            this.responseCode = responseCode;
            this.token = token;
            this.state = state;
        }
    }

    /**
     * For tests only. Sets how the store answers the next launchBillingFlow (one flow only; then it
     * goes back to USER_CANCELED). With {@code responseCode} OK the store creates a Purchase of the
     * flow's sku with {@code purchaseToken} (a generated token when null) and {@code purchaseState}
     * (a {@link Purchase.PurchaseState} value), not acknowledged, holds it (replacing a held purchase
     * with the same token) and reports it in the list; a subscription change with a proration mode
     * other than DEFERRED also drops the old purchase. Any other code is reported with a null list
     * and nothing is held.
     */
    public static void setNextPurchaseResult(int responseCode, String purchaseToken, int purchaseState) {
        synchronized (STORE_LOCK) {
            nextPurchase = new NextPurchase(responseCode, purchaseToken, purchaseState);
        }
    }

    /** For tests only. Empties the held purchases and clears any pending setNextPurchaseResult. */
    public static void resetStore() {
        synchronized (STORE_LOCK) {
            HELD.clear();
            nextPurchase = null;
            tokenCounter = 0;
        }
    }

    /**
     * For tests only. Puts a purchase in the store as if bought earlier (replacing a held purchase
     * with the same token). {@code purchaseState} is a {@link Purchase.PurchaseState} value.
     */
    public static void holdPurchase(String sku, String purchaseToken, int purchaseState, boolean acknowledged) {
        synchronized (STORE_LOCK) {
            hold(new Held(purchaseToken, sku, SkuType.SUBS, purchaseState, acknowledged));
        }
    }

    /** For tests only. Copies of the purchases the store holds now. */
    public static List<Purchase> getHeldPurchases() {
        synchronized (STORE_LOCK) {
            List<Purchase> list = new ArrayList<>();
            for (Held h : HELD) {
                list.add(h.snapshot());
            }
            return list;
        }
    }

    private static void hold(Held purchase) {
        removeHeld(purchase.token);
        HELD.add(purchase);
    }

    private static void removeHeld(String token) {
        for (int i = HELD.size() - 1; i >= 0; i--) {
            if (HELD.get(i).token.equals(token)) {
                HELD.remove(i);
            }
        }
    }

    /** The store's product list, read afresh each time; null when no products file is found. */
    private static List<SkuDetails> loadProducts() throws IOException, JSONException {
        String text = null;
        InputStream in = BillingClient.class.getResourceAsStream(PRODUCTS_RESOURCE);
        if (in == null) {
            File file = new File(PRODUCTS_FILE);
            if (file.isFile()) {
                in = new FileInputStream(file);
            }
        }
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            text = new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
        JSONArray array = new JSONArray(text);
        List<SkuDetails> products = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            products.add(new SkuDetails(array.getJSONObject(i)));
        }
        return products;
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Service not connected.");
    }

    // ---- the client ----

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;
    private volatile boolean connecting;
    private volatile boolean closed;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    private void post(Runnable r) {
        mainHandler.post(r);
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener listener) {
        if (ready) {
            post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
            return;
        }
        if (closed) {
            post(() -> listener.onBillingSetupFinished(disconnected()));
            return;
        }
        if (connecting) {
            post(() -> listener.onBillingSetupFinished(
                    result(BillingResponseCode.DEVELOPER_ERROR, "Client is already in the process of connecting to billing service.")));
            return;
        }
        connecting = true;
        post(() -> {
            connecting = false;
            if (closed) {
                listener.onBillingSetupFinished(disconnected());
                return;
            }
            ready = true;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public void endConnection() {
        ready = false;
        closed = true;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        if (!ready) {
            post(() -> listener.onSkuDetailsResponse(disconnected(), null));
            return;
        }
        List<SkuDetails> products;
        try {
            products = loadProducts();
        } catch (IOException | JSONException e) {
            final String msg = "Stand-in store: cannot read " + PRODUCTS_RESOURCE + ": " + e;
            post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.ERROR, msg), null));
            return;
        }
        if (products == null) {
            final String msg = "Stand-in store: " + PRODUCTS_RESOURCE + " is not on the class path";
            post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.ERROR, msg), null));
            return;
        }
        final List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails d : products) {
            if (params.getSkusList().contains(d.getSku()) && params.getSkuType().equals(d.getType())) {
                found.add(d);
            }
        }
        post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), found));
    }

    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
        if (!ready) {
            post(() -> listener.onQueryPurchasesResponse(disconnected(), new ArrayList<Purchase>()));
            return;
        }
        final List<Purchase> list = new ArrayList<>();
        synchronized (STORE_LOCK) {
            for (Held h : HELD) {
                if (h.type.equals(skuType)) {
                    list.add(h.snapshot());
                }
            }
        }
        post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), list));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        if (!ready) {
            post(() -> listener.onAcknowledgePurchaseResponse(disconnected()));
            return;
        }
        boolean found = false;
        synchronized (STORE_LOCK) {
            for (Held h : HELD) {
                if (h.token.equals(params.getPurchaseToken())) {
                    h.acknowledged = true;
                    found = true;
                }
            }
        }
        final BillingResult answer = found
                ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "Stand-in store: no purchase with this token");
        post(() -> listener.onAcknowledgePurchaseResponse(answer));
    }

    /**
     * Returns OK when the (imaginary) purchase screen opens, and later reports the outcome to the
     * PurchasesUpdatedListener. When the client is not ready it returns SERVICE_DISCONNECTED and
     * reports that too.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            final BillingResult answer = disconnected();
            post(() -> purchasesUpdatedListener.onPurchasesUpdated(answer, null));
            return answer;
        }
        SkuDetails sku = params.getSkuDetails();
        NextPurchase next;
        Purchase bought = null;
        synchronized (STORE_LOCK) {
            next = nextPurchase;
            nextPurchase = null;
            if (next != null && next.responseCode == BillingResponseCode.OK) {
                String token = next.token != null ? next.token : "stand-in-token-" + (++tokenCounter);
                String type = sku.getType().isEmpty() ? SkuType.SUBS : sku.getType();
                Held held = new Held(token, sku.getSku(), type, next.state, false);
                BillingFlowParams.SubscriptionUpdateParams update = params.getSubscriptionUpdateParams();
                if (update != null
                        && update.getReplaceSkusProrationMode() != BillingFlowParams.ProrationMode.DEFERRED) {
                    removeHeld(update.getOldSkuPurchaseToken());
                }
                hold(held);
                bought = held.snapshot();
            }
        }
        final BillingResult answer;
        final List<Purchase> purchases;
        if (next == null) {
            answer = result(BillingResponseCode.USER_CANCELED, "Stand-in store: the user did not pay");
            purchases = null;
        } else if (bought != null) {
            answer = result(BillingResponseCode.OK, "");
            purchases = new ArrayList<>(Collections.singletonList(bought));
        } else {
            answer = result(next.responseCode, "Stand-in store: result set by test");
            purchases = null;
        }
        post(() -> purchasesUpdatedListener.onPurchasesUpdated(answer, purchases));
        return result(BillingResponseCode.OK, "");
    }
}
