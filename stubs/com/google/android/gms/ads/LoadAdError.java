// Stand-in for Google Mobile Ads (the ads SDK and service are not here).
package com.google.android.gms.ads;

/** Why an ad did not load. */
public class LoadAdError extends AdError {
}
