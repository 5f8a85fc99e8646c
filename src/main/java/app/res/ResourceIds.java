/*
 * Holds two integer resource identifiers as public static constants.
 */
package app.res;

public final class ResourceIds { public static final int firstResId = 2131427330; public static final int secondResId = 2131427352; }
