// Stand-in for Google Mobile Ads (the ads SDK and service are not here).
package com.google.android.gms.ads;

/** Events of a full-screen ad; override the ones needed. */
public abstract class FullScreenContentCallback {
    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }
}
