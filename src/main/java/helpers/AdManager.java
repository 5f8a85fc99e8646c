package helpers;

import android.app.Activity;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

/**
 * Loads and shows banner, interstitial and rewarded ads for one activity.
 */
public class AdManager {

    public interface AdLoadCallback {
        void onAdFailedToLoad();

        void onAdLoaded(InterstitialAd ad);
    }

    public interface AdLoadListener {
        void onAdFailedToLoad();

        void onAdLoaded(RewardedAd ad);
    }

    public interface AdRewardCallback {
        default void onAdFailed() {
        }

        default void onAdShown() {
        }

        default void onAdClosed() {
        }

        default void onAdCompleted() {
        }
    }

    private final Activity activity;

    public AdManager(Activity activity) {
        this.activity = activity;
    }

    /** Replaces the container's content with a banner of the given unit and loads it. */
    public void loadBanner(FrameLayout container, String unitId) {
        AdView adView = new AdView(activity);
        adView.setAdUnitId(unitId);
        adView.setAdSize(AdSize.BANNER);
        container.removeAllViews();
        container.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }

    public void loadInterstitial(String unitId, final AdLoadCallback cb) {
        InterstitialAd.load(activity, unitId, new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        cb.onAdLoaded(ad);
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        cb.onAdFailedToLoad();
                    }
                });
    }

    public void loadRewarded(String unitId, final AdLoadListener cb) {
        RewardedAd.load(activity, unitId, new AdRequest.Builder().build(),
                new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(RewardedAd ad) {
                        cb.onAdLoaded(ad);
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        cb.onAdFailedToLoad();
                    }
                });
    }

    /**
     * Shows an interstitial: shown -> onAdShown; dismissed -> onAdClosed then onAdCompleted;
     * a null ad or a failure to show -> onAdFailed. unitId is not used.
     */
    public void showInterstitial(InterstitialAd ad, String unitId, final AdRewardCallback cb) {
        if (ad == null) {
            cb.onAdFailed();
            return;
        }
        ad.setFullScreenContentCallback(relay(cb, true));
        ad.show(activity);
    }

    /**
     * Shows a rewarded ad: shown -> onAdShown; reward earned -> onAdCompleted; dismissed ->
     * onAdClosed; a null ad or a failure to show -> onAdFailed. unitId is not used.
     */
    public void showRewarded(RewardedAd ad, String unitId, final AdRewardCallback cb) {
        if (ad == null) {
            cb.onAdFailed();
            return;
        }
        ad.setFullScreenContentCallback(relay(cb, false));
        ad.show(activity, rewardItem -> cb.onAdCompleted());
    }

    /** Passes a full-screen ad's shown, dismissed and failed events on to cb. */
    private static FullScreenContentCallback relay(final AdRewardCallback cb, final boolean completeOnDismiss) {
        return new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                cb.onAdShown();
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                cb.onAdClosed();
                if (completeOnDismiss) {
                    cb.onAdCompleted();
                }
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError error) {
                cb.onAdFailed();
            }
        };
    }
}
