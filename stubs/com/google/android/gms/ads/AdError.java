// Stand-in for Google Mobile Ads (the ads SDK and service are not here).
package com.google.android.gms.ads;

/** An error code and message. */
public class AdError {
    private final int code;
    private final String message;
    private final String domain;

    public AdError(int code, String message, String domain) {
        this.code = code;
        this.message = message;
        this.domain = domain;
    }

    public String getMessage() {
        return message;
    }

}
