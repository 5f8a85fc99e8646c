// Stand-in for Google Mobile Ads (the ads SDK and service are not here).
package com.google.android.gms.ads;

/** Why an ad failed to load or show (the stand-in gives no details). */
public class AdError {
}
