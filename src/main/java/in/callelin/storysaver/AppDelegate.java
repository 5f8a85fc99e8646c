package in.callelin.storysaver;

import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;

import org.json.JSONException;
import org.json.JSONObject;

import in.callelin.storysaver.utils.UserInfoPrefs;
import model.SubscriptionStatus;

/**
 * App-wide state in statics: the subscription status, the signed-in user, demo mode, dark mode
 * and auto-detect. Its nested App is the Application that the manifest names; it reloads all of
 * it from the stored preferences in its onCreate.
 *
 * AppDelegate itself can't extend Application: android-all (the compile class path) gives
 * ContextWrapper a public instance getUserId(), which a static getUserId() in a subclass may not
 * hide.
 */
public final class AppDelegate {

    private static SubscriptionStatus purchase = noPurchase();
    private static String userId;
    private static String cookie;
    private static boolean demoMode;
    private static boolean darkMode;
    private static boolean autodetect;

    private AppDelegate() {
    }

    /** The Application: loads the app-wide state when the process starts. */
    public static class App extends android.app.Application {
        @Override
        public void onCreate() {
            super.onCreate();
            load(this);
        }
    }

    /** Resets the in-memory state and reads it again from the preferences. */
    public static void load(Context context) {
        UserInfoPrefs prefs = new UserInfoPrefs(context);
        purchase = noPurchase();
        userId = null;
        cookie = null;
        demoMode = false;

        try {
            JSONObject json = prefs.getJson(UserInfoPrefs.PrefKey.KEY_PURCHASE.getValue());
            if (json != null) {
                purchase = new SubscriptionStatus(json.optBoolean("purchased"),
                        json.optString("sku"), json.optLong("expiry_time"));
            }
        } catch (JSONException e) {
            // unreadable: keep "not purchased"
        }

        try {
            JSONObject user = prefs.getJson(UserInfoPrefs.PrefKey.KEY_USER.getValue());
            if (user != null) {
                userId = user.optString("user_id", null);
                cookie = user.optString("cookie", null);
            }
        } catch (JSONException e) {
            // "null" (logged out) or unreadable: no user
        }

        darkMode = prefs.getBoolean(UserInfoPrefs.PrefKey.KEY_IS_DARK.getValue());
        applyDarkMode();
        autodetect = prefs.getBoolean(UserInfoPrefs.PrefKey.KEY_AUTODETECT.getValue());
    }

    private static SubscriptionStatus noPurchase() {
        return new SubscriptionStatus(false, "", 0);
    }

    private static void applyDarkMode() {
        AppCompatDelegate.setDefaultNightMode(darkMode
                ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
    }

    public static SubscriptionStatus getPurchase() {
        return purchase;
    }

    /** Keeps the status in memory and stores it as JSON under KEY_PURCHASE. */
    public static void setPurchase(Context context, SubscriptionStatus status) {
        if (status == null) {
            status = noPurchase();
        }
        purchase = status;
        try {
            JSONObject json = new JSONObject();
            json.put("purchased", status.isPurchased());
            json.put("sku", status.getSku() == null ? "" : status.getSku());
            json.put("expiry_time", status.getExpiryTime());
            new UserInfoPrefs(context).putJson(UserInfoPrefs.PrefKey.KEY_PURCHASE.getValue(), json);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getUserId() {
        return userId;
    }

    public static String getCookie() {
        return cookie;
    }

    /** Sets the in-memory user only; the caller stores KEY_USER itself. */
    public static void setUser(String id, String userCookie) {
        userId = id;
        cookie = userCookie;
    }

    public static boolean isDemoMode() {
        return demoMode;
    }

    public static void setDemoMode(boolean on) {
        demoMode = on;
    }

    public static boolean isDarkMode() {
        return darkMode;
    }

    public static void setDarkMode(Context context, boolean on) {
        darkMode = on;
        new UserInfoPrefs(context).putBoolean(UserInfoPrefs.PrefKey.KEY_IS_DARK.getValue(), on);
        applyDarkMode();
    }

    public static boolean isAutodetect() {
        return autodetect;
    }

    public static void setAutodetect(Context context, boolean on) {
        autodetect = on;
        new UserInfoPrefs(context).putBoolean(UserInfoPrefs.PrefKey.KEY_AUTODETECT.getValue(), on);
    }

    public static String getDevEmail() {
        return "support@callelin.in";
    }

    public static String getPlayStoreUrl() {
        return "https://play.google.com/store/apps/details?id=in.callelin.storysaver";
    }

    public static String getPrivacyUrl() {
        return "https://callelin.in/storysaver/privacy";
    }
}
