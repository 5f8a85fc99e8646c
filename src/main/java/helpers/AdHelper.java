package helpers;

/**
 * Static-only holder of ad callback hooks; both hooks do nothing.
 */
public final class AdHelper {
    private AdHelper() {
    }

    public static void onAdShown(AdManager.AdRewardCallback cb) {
    }

    public static void handleDismiss(AdManager.AdRewardCallback cb) {
    }
}
