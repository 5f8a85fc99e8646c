// Stand-in for Google Mobile Ads (the ads SDK and service are not here).
package com.google.android.gms.ads.rewarded;

/** The reward a rewarded ad grants. */
public interface RewardItem {
    int getAmount();

    String getType();
}
