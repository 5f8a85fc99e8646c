/*
 * Builds the app's dialogs and formats times and byte sizes through one shared instance. The
 * Dialog-returning methods give back an unshown, titleless Dialog over a layout; the loading and
 * progress variants are not cancelable and have their text set. The AlertDialog methods show at
 * once and pass each button press on to the callback interface they were given.
 */
package helpers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.format.DateUtils;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Locale;

import app.sheets.ActionSheet;
import app.sheets.PromptDialog;
import app.sheets.ResultSheet;
import in.callelin.storysaver.R;

/**
 * Builds the app's dialogs and formats times and sizes for them. The create* methods return
 * dialogs unshown; the show* methods show theirs.
 */
public class DialogHelper {
    /**
     * Created eagerly; the class keeps no state, so one instance serves every caller.
     */
    private static final DialogHelper INSTANCE = new DialogHelper();

    private DialogHelper() {
    }

    public static DialogHelper getInstance() {
        return INSTANCE;
    }

    /** A titleless dialog with the given layout as its content. */
    public Dialog createDialog(Activity activity, boolean cancelable, int layoutRes) {
        Dialog dialog = new Dialog(activity);
        // Window features must be requested before setContentView, or Android throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layoutRes);
        dialog.setCancelable(cancelable);
        return dialog;
    }

    public Dialog createLoadingDialog(Activity activity, String text) {
        return withText(createDialog(activity, false, R.layout.dialog_loading), text);
    }

    public Dialog createProgressDialog(Activity activity, String text) {
        return withText(createDialog(activity, false, R.layout.dialog_progress), text);
    }

    private Dialog withText(Dialog dialog, String text) {
        ((TextView) dialog.findViewById(R.id.textView)).setText(text);
        return dialog;
    }

    public void showConfirmDialog(Activity activity, String title, String msg, String positiveLabel,
                                  String negativeLabel, boolean cancelable, final ActionSheet cb) {
        // cb is called directly, so it must not be null here, unlike in showMessageDialog.
        new AlertDialog.Builder(activity, R.style.AlertStyle)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(cancelable)
                .setPositiveButton(positiveLabel, (d, which) -> cb.onPositive())
                .setNegativeButton(negativeLabel, (d, which) -> cb.onNegative())
                .show();
    }

    public void showChoiceDialog(Activity activity, String title, String msg, String positive,
                                 String negative, String neutral, boolean cancelable,
                                 final ResultSheet cb) {
        new AlertDialog.Builder(activity, R.style.AlertStyle)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(cancelable)
                .setPositiveButton(positive, (d, which) -> cb.onPositive())
                .setNegativeButton(negative, (d, which) -> cb.onNegative())
                .setNeutralButton(neutral, (d, which) -> cb.onNeutral())
                .show();
    }

    /** One-button dialog; cb (may be null) gets onPositive when the button is pressed. */
    public void showMessageDialog(Activity activity, String title, String msg, String button,
                                  boolean cancelable, final ActionSheet cb) {
        new AlertDialog.Builder(activity, R.style.AlertStyle)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(cancelable)
                .setPositiveButton(button, (d, which) -> {
                    if (cb != null) {
                        cb.onPositive();
                    }
                })
                .show();
    }

    /**
     * Premium prompt: upgrade -> onBuyPremium; watch ad (only when offerWatchAd) -> onWatchAd;
     * every dismissal, including after a button, -> onDismiss.
     */
    public void showPremiumDialog(Activity activity, boolean offerWatchAd, final PromptDialog cb) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertStyle)
                .setTitle(R.string.dlg_premium_title)
                .setMessage(offerWatchAd ? R.string.dlg_premium_msg_ad : R.string.dlg_premium_msg)
                .setPositiveButton(R.string.upgrade_to_gold, (d, which) -> cb.onBuyPremium())
                .setOnDismissListener(d -> cb.onDismiss());
        // Without the ad offer the dialog has only the upgrade button and uses the shorter
        // message.
        if (offerWatchAd) {
            builder.setNegativeButton(R.string.dlg_watch_ad, (d, which) -> cb.onWatchAd());
        }
        builder.show();
    }

    /** Relative time of an epoch-milliseconds instant, e.g. "5 minutes ago". */
    public String formatTime(Context context, long epochMillis) {
        // With a minimum resolution of one minute, spans under a minute are not given in seconds;
        // context is not used.
        return DateUtils.getRelativeTimeSpanString(epochMillis, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /** Size text of a byte count, e.g. "1.2 MB" (1024-based). */
    public String formatProgress(long bytes) {
        // Counts below 1024 are shown whole, e.g. 500 gives "500 B".
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes / 1024.0;
        int unit = 0;
        // Divides until the value is under 1024 or the unit is TB, so larger counts stay in TB:
        // 1536 gives 1.5 KB, while 5·1024^5 gives 5120.0 TB.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.US keeps the decimal point a dot on every device language; %.1f rounds, e.g.
        // 1,258,291 bytes gives 1228.8 KB, then 1.2 MB.
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }
}
