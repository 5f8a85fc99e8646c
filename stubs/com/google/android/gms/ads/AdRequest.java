// Stand-in for Google Mobile Ads (the ads SDK and service are not here).
package com.google.android.gms.ads;

/** An ad request; it carries nothing here. */
public class AdRequest {
    protected AdRequest(Builder builder) {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
