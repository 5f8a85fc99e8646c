// Stand-in for Google Play Billing 4 (com.android.billingclient:billing): plays the store app, which is not here.
// See BillingClient for how the stand-in store behaves and for its test hooks.
package com.android.billingclient.api;

import org.json.JSONObject;

/** One product of the stand-in store, read from an entry of stubs/billing-products.json. */
public class SkuDetails {

    private final JSONObject product;

    SkuDetails(JSONObject product) {
        this.product = product;
    }

    public String getSku() {
        return product.optString("sku");
    }

    String getType() {
        return product.optString("type");
    }

    /** Formatted price with currency sign, e.g. "$1.99". */
    public String getPrice() {
        return product.optString("price");
    }

    /** Price in micro-units (1,000,000 = one unit of the currency). */
    public long getPriceAmountMicros() {
        return product.optLong("micros");
    }

    /** ISO 4217 currency code, e.g. "USD". */
    public String getPriceCurrencyCode() {
        return product.optString("currency");
    }
}
