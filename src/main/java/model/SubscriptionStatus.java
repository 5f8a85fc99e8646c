package model;

/**
 * A subscription as last known: whether it is purchased, its product id and its expiry time
 * (epoch milliseconds).
 */
public class SubscriptionStatus {
    private final boolean purchased;
    private final String sku;
    private final long expiryTime;

    public SubscriptionStatus(boolean purchased, String sku, long expiryTime) {
        this.purchased = purchased;
        this.sku = sku;
        this.expiryTime = expiryTime;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public String getSku() {
        return sku;
    }

    public long getExpiryTime() {
        return expiryTime;
    }
}
