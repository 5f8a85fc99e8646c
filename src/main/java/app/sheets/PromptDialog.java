package app.sheets;

/**
 * Callback of the premium dialog: buy, watch an ad (only where offered), or dismissed.
 */
public interface PromptDialog {
    void onBuyPremium();

    default void onWatchAd() {
    }

    default void onDismiss() {
    }
}
