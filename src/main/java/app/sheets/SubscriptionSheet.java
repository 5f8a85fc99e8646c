/*
 * Presents a bottom sheet that offers a monthly and a yearly subscription, shows the store prices
 * and any active plan, and starts purchase, plan-change and restore flows through PurchaseManager.
 * onCreateView creates the PurchaseManager with this fragment as its result listener, wires the
 * three buttons, and connects the billing client if needed before querying SKU details. The
 * queried details fill skuDetails, the button labels and the two prices, from which the promo text
 * is built. Purchase and change flows keep their loading dialog in loadingDialog, which
 * onPurchaseResult dismisses when PurchaseManager reports back, while restores use local dialogs.
 * The billing connection is closed in onDestroy.
 */
package app.sheets;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import helpers.DialogHelper;
import in.callelin.storysaver.AppDelegate;
import in.callelin.storysaver.R;
import in.callelin.storysaver.utils.PurchaseManager;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Serves as click listener for its own buttons and as the PurchaseResultListener handed to
 * PurchaseManager, so purchase outcomes arrive in onPurchaseResult on this same fragment.
 */
public class SubscriptionSheet extends com.google.android.material.bottomsheet.BottomSheetDialogFragment implements View.OnClickListener, PurchaseManager.PurchaseResultListener {

    private Button monthButton;
    private Button yearButton;
    private Button restoreButton;
    private TextView promoText;
    /**
     * Holds the SKU details of the latest successful query. It starts empty, so a plan button
     * tapped before loading finishes finds no match and does nothing; loadSkuDetails swaps in the
     * returned list.
     */
    private List<SkuDetails> skuDetails = new ArrayList<>();
    /**
     * Prices in whole currency units, converted from micros in loadSkuDetails and read by
     * updatePriceText; each stays 0 until its SKU has been returned.
     */
    private float monthPrice;
    private float yearPrice;
    /**
     * Loading dialog of the running purchase or change flow; set by launchPurchase and
     * launchSubscriptionChange, dismissed and set back to null in onPurchaseResult.
     */
    private Dialog loadingDialog;
    /**
     * Created in onCreateView, so the methods that use it depend on the view having been created
     * first.
     */
    PurchaseManager billing;

    /**
     * An unexpired purchase already recorded in AppDelegate ends here with the nothing_restore
     * toast. Otherwise, with a ready client, a processing dialog covers the restore call;
     * afterwards the recorded purchase is checked again, so success alone is not enough and the
     * restored plan must also be unexpired before showActiveSubscription runs.
     */
    private void restorePurchases() {
        if (AppDelegate.getPurchase().isPurchased()
                && AppDelegate.getPurchase().getExpiryTime() > System.currentTimeMillis()) {
            Toast.makeText(requireActivity(), getString(R.string.nothing_restore), Toast.LENGTH_LONG).show();
        } else {
            // Without a ready billing client no restore is attempted; the user only sees
            // unable_req.
            if (!billing.isReady()) {
                Toast.makeText(requireActivity(), getString(R.string.unable_req), Toast.LENGTH_LONG).show();
                return;
            }
            final Dialog dialog = DialogHelper.getInstance().createLoadingDialog(requireActivity(), getString(R.string.processing));
            dialog.show();
            billing.restorePurchases(new PurchaseManager.PurchaseCallback() {
                @Override
                public void onResult(boolean success) {
                    dialog.dismiss();
                    if (success && AppDelegate.getPurchase().isPurchased()
                            && AppDelegate.getPurchase().getExpiryTime() > System.currentTimeMillis()) {
                        showActiveSubscription();
                    } else {
                        Toast.makeText(requireActivity(), getString(R.string.nothing_restore), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onError(PurchaseManager.PurchaseResult result) {
                    // The dialog is dismissed on both callback paths, so neither result leaves it
                    // on screen.
                    dialog.dismiss();
                    Toast.makeText(requireActivity(), getString(R.string.unable_req), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Shows a non-cancelable dialog whose positive button runs a restore as a verification step.
     * If verification fails or errors, the same dialog is shown again with the captured title,
     * message and button text, so the user can retry until success or Cancel. Returns silently
     * when the fragment is detached.
     */
    final void showMessageDialog(String title, String message, String btnName) {
        if (getActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertStyle);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(btnName, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Only a ready billing client starts verification; otherwise a toast is shown and
                // no new dialog follows.
                if (billing.isReady()) {
                    dialog.dismiss();
                    // Checked again because the fragment may have been detached while the dialog
                    // was open.
                    if (getActivity() == null) {
                        return;
                    }
                    final Dialog verifyDialog = DialogHelper.getInstance().createLoadingDialog(getActivity(), getString(R.string.verifying));
                    verifyDialog.show();
                    billing.restorePurchases(new PurchaseManager.PurchaseCallback() {
                        @Override
                        public void onResult(boolean success) {
                            verifyDialog.dismiss();
                            // Unlike restorePurchases, a successful result leads to
                            // showActiveSubscription here without a fresh expiry check.
                            if (success) {
                                showActiveSubscription();
                            } else {
                                showMessageDialog(title, message, btnName);
                            }
                        }

                        @Override
                        public void onError(PurchaseManager.PurchaseResult result) {
                            verifyDialog.dismiss();
                            showMessageDialog(title, message, btnName);
                        }
                    });
                } else {
                    Toast.makeText(getActivity(), getString(R.string.unable_req), Toast.LENGTH_LONG).show();
                }
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.show();
    }

    /**
     * The dialog goes into the field rather than a local so that onPurchaseResult, reached later
     * through the listener, can dismiss it.
     */
    private void launchPurchase(SkuDetails skuDetails) {
        if (getActivity() == null) {
            return;
        }
        loadingDialog = DialogHelper.getInstance().createLoadingDialog(getActivity(), getString(R.string.processing));
        loadingDialog.show();
        billing.launchPurchaseFlow(skuDetails);
    }

    /**
     * Same as launchPurchase but also passes the token of the purchase being replaced, which
     * confirmChange takes from queryPurchases.
     */
    final void launchSubscriptionChange(SkuDetails skuDetails, String oPurchaseToken) {
        if (getActivity() == null) {
            return;
        }
        loadingDialog = DialogHelper.getInstance().createLoadingDialog(getActivity(), getString(R.string.processing));
        loadingDialog.show();
        billing.launchPurchaseFlowForProfile(skuDetails, oPurchaseToken);
    }

    /**
     * Greys out and disables the button of the active plan and labels it with gold_active followed
     * by the expiry as two-digit day, two-digit month and four-digit year joined by hyphens, in
     * the default locale. The month and year branches differ only in the SKU compared and the
     * button changed.
     */
    final void showActiveSubscription() {
        if (getActivity() == null) {
            return;
        }
        // getExpiryTime() is compared with System.currentTimeMillis() and turned into a Date, so it
        // holds epoch milliseconds. A plan counts as active only when isPurchased() is true,
        // that time is still ahead, and getSku() equals the plan's SKU.
        if (AppDelegate.getPurchase().isPurchased()
                && AppDelegate.getPurchase().getExpiryTime() > System.currentTimeMillis()
                && AppDelegate.getPurchase().getSku().equals(PurchaseManager.Subscription.MONTH.getSku())) {
            Date currentTime = new Date(AppDelegate.getPurchase().getExpiryTime());
            DateFormat dFormat = new SimpleDateFormat("dd-MM-yyyy",
                    Locale.getDefault());
            String myDate = dFormat.format(currentTime);
            monthButton.setEnabled(false);
            monthButton.setBackground(androidx.appcompat.content.res.AppCompatResources.getDrawable(getActivity(), R.drawable.rounded_gray));
            monthButton.setTextColor(getResources().getColor(R.color.textColor));
            monthButton.setText(new StringBuilder().append(getString(R.string.gold_active)).append(" ").append(myDate).toString());
        } else if (AppDelegate.getPurchase().isPurchased()
                && AppDelegate.getPurchase().getExpiryTime() > System.currentTimeMillis()
                && AppDelegate.getPurchase().getSku().equals(PurchaseManager.Subscription.YEAR.getSku())) {
            Date currentTime = new Date(AppDelegate.getPurchase().getExpiryTime());
            DateFormat dFormat = new SimpleDateFormat("dd-MM-yyyy",
                    Locale.getDefault());
            String myDate = dFormat.format(currentTime);
            yearButton.setEnabled(false);
            yearButton.setBackground(androidx.appcompat.content.res.AppCompatResources.getDrawable(getActivity(), R.drawable.rounded_gray));
            yearButton.setTextColor(getResources().getColor(R.color.textColor));
            yearButton.setText(new StringBuilder().append(getString(R.string.gold_active)).append(" ").append(myDate).toString());
        }
        // The sub_active dialog is shown whether or not either branch matched.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(), R.style.AlertStyle);
        alertDialog.setTitle(getString(R.string.sub_active));
        alertDialog.setMessage(getString(R.string.sub_thanks));
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(getString(R.string.ok), (dialog, id) -> {
            if (getActivity() == null) {
                return;
            }
            // Returns without dismissing when getActivity() is null. Otherwise the "premium_state" intent is
            // handed on before the dialog closes.
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("premium_state"));
            dialog.dismiss();
        });
        alertDialog.show();
    }

    /**
     * Asks for confirmation before switching plans; the positive button reuses the title text,
     * which onClick passes as the upgrade or downgrade string. On confirm it loads the current
     * purchases and hands each token to launchSubscriptionChange with the chosen details.
     */
    private void confirmChange(String titleMsg, SkuDetails details) {
        if (getActivity() == null) {
            return;
        }
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(), R.style.AlertStyle);
        alertDialog.setTitle(titleMsg);
        alertDialog.setMessage(getString(R.string.sub_changes));
        alertDialog.setCancelable(false);
        alertDialog.setNegativeButton(getString(R.string.cancel), null);
        alertDialog.setPositiveButton(titleMsg, (dialog, id) -> {
            dialog.dismiss();
            if (getActivity() == null) {
                return;
            }
            // This dialog covers only the purchase query; launchSubscriptionChange then opens its
            // own loading dialog.
            final Dialog dialog2 = DialogHelper.getInstance().createLoadingDialog(getActivity(), getString(R.string.processing));
            dialog2.show();

            billing.queryPurchases(new PurchaseManager.PurchasesListener() {
                @Override
                public void onPurchases(List<Purchase> list) {
                    dialog2.dismiss();
                    // Every returned purchase starts its own change flow, passing its token as
                    // oPurchaseToken. An empty list only closes the loading dialog.
                    for (Purchase purchase : list) {
                        launchSubscriptionChange(details, purchase.getPurchaseToken());
                    }
                }
            });
        });
        alertDialog.show();
    }

    /**
     * Worked example with monthPrice 4.99 and yearPrice 39.99: 39.99 / 12 = 3.3325 is shown as
     * 3.33, twelve months cost 59.88, and (59.88 - 39.99) / 59.88 * 100 = 33.2 becomes 33. The
     * currency code always comes from the first entry of skuDetails, whichever plan that is.
     */
    private void updatePriceText() {
        // Uses the default locale's grouping and decimal separator, fixed to exactly two fraction
        // digits.
        NumberFormat formatter = NumberFormat.getInstance();
        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(2);
        // Yearly price per month, and the saving against twelve monthly payments in percent
        String yearMonthlyPrice = formatter.format(yearPrice / 12);
        float tMonthYearPrice = monthPrice * 12;
        // The int cast drops the fraction rather than rounding, so 33.9 also becomes 33.
        int diff = (int) ((tMonthYearPrice - yearPrice) / tMonthYearPrice * 100);
        promoText.setText(new StringBuilder()
                        .append(getString(R.string.yearly_sub_at))
                        .append(" ")
                        .append(skuDetails.get(0).getPriceCurrencyCode())
                        .append(" ")
                        .append(yearMonthlyPrice)
                        .append("/").append(getString(R.string.month))
                        .append(". ")
                        .append(diff)
                        .append("% ")
                        .append(getString(R.string.discount))
        );
    }

    /**
     * A null list means the query failed: a toast is shown and the earlier details, labels and
     * prices stay as they were. Each returned SKU that equals the month or year SKU sets its
     * button, either to the active label used in showActiveSubscription or to the store price per
     * period, and stores its price; other SKUs are skipped. updatePriceText runs once after the
     * loop.
     */
    private void loadSkuDetails() {
        billing.querySkuDetails(new PurchaseManager.SkuDetailsListener() {
            @Override
            public void onSkuDetails(List<SkuDetails> list) {
                if (list == null) {
                    Toast.makeText(requireActivity(), getString(R.string.unable_fetch_product), Toast.LENGTH_LONG).show();
                    return;
                }
                // The old list is emptied before its reference is replaced by the returned one.
                skuDetails.clear();
                skuDetails = list;
                for (SkuDetails details : skuDetails) {
                    if (details.getSku().equals(PurchaseManager.Subscription.MONTH.getSku())) {
                        if (AppDelegate.getPurchase().isPurchased()
                                && AppDelegate.getPurchase().getExpiryTime() > System.currentTimeMillis()
                                && AppDelegate.getPurchase().getSku().equals(PurchaseManager.Subscription.MONTH.getSku())) {
                            Date currentTime = new Date(AppDelegate.getPurchase().getExpiryTime());
                            DateFormat dFormat = new SimpleDateFormat("dd-MM-yyyy",
                                    Locale.getDefault());
                            String myDate = dFormat.format(currentTime);
                            monthButton.setEnabled(false);
                            monthButton.setBackground(androidx.appcompat.content.res.AppCompatResources.getDrawable(requireActivity(), R.drawable.rounded_gray));
                            monthButton.setTextColor(getResources().getColor(R.color.textColor));
                            monthButton.setText(new StringBuilder().append(getString(R.string.gold_active)).append(" ").append(myDate).toString());
                        } else {
                            monthButton.setText(new StringBuilder()
                                    .append(details.getPrice())
                                    .append(" / ")
                                    .append(getString(R.string.month))
                            );
                        }
                        // Price amount is given in micros
                        monthPrice = Float.parseFloat(String.valueOf(details.getPriceAmountMicros())) / 1000000f;
                    } else if (details.getSku().equals(PurchaseManager.Subscription.YEAR.getSku())) {
                        if (AppDelegate.getPurchase().isPurchased()
                                && AppDelegate.getPurchase().getExpiryTime() > System.currentTimeMillis()
                                && AppDelegate.getPurchase().getSku().equals(PurchaseManager.Subscription.YEAR.getSku())) {
                            Date currentTime = new Date(AppDelegate.getPurchase().getExpiryTime());
                            DateFormat dFormat = new SimpleDateFormat("dd-MM-yyyy",
                                    Locale.getDefault());
                            String myDate = dFormat.format(currentTime);
                            yearButton.setEnabled(false);
                            yearButton.setBackground(androidx.appcompat.content.res.AppCompatResources.getDrawable(requireActivity(), R.drawable.rounded_gray));
                            yearButton.setTextColor(getResources().getColor(R.color.textColor));
                            yearButton.setText(new StringBuilder().append(getString(R.string.gold_active)).append(" ").append(myDate).toString());
                        } else {
                            yearButton.setText(new StringBuilder()
                                    .append(details.getPrice())
                                    .append(" / ")
                                    .append(getString(R.string.year))
                            );
                        }
                        // For example 39990000 micros divided by 1000000 gives 39.99.
                        yearPrice = Float.parseFloat(String.valueOf(details.getPriceAmountMicros())) / 1000000f;
                    }
                }
                updatePriceText();
            }
        });
    }

    /**
     * Takes no arguments; all state is set up in onCreate and onCreateView.
     */
    public static SubscriptionSheet newInstance() {
        return new SubscriptionSheet();
    }


    /**
     * With a ready client the details load at once; otherwise the connection is started first, and
     * loading follows only when the acknowledgement reports true, while false shows
     * unable_fetch_product.
     */
    private void initBillingAndLoad() {
        if (billing.isReady()) {
            loadSkuDetails();
            return;
        }
        billing.startConnection(new PurchaseManager.AckListener() {
            @Override
            public void onAcknowledged(boolean bool) {
                if (!bool) {
                    Toast.makeText(requireActivity(), getString(R.string.unable_fetch_product), Toast.LENGTH_LONG).show();
                    return;
                }
                loadSkuDetails();
            }
        });
    }

    /**
     * The views are bound before initBillingAndLoad because the SKU callback writes to the buttons
     * and the promo text.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.sheet_shop, container, false);


        monthButton = v.findViewById(R.id.monthBtn);
        yearButton = v.findViewById(R.id.yearBtn);
        restoreButton = v.findViewById(R.id.restoreBtn);
        promoText = v.findViewById(R.id.promoText);
        // Loads the logo drawable into imageView3 through Glide, tied to this fragment's
        // lifecycle.
        com.bumptech.glide.Glide.with(this).load(androidx.appcompat.content.res.AppCompatResources.getDrawable(requireActivity(), R.drawable.storysaver_logo)).into((ImageView) v.findViewById(R.id.imageView3));
        billing = new PurchaseManager(requireActivity(), this);

        monthButton.setOnClickListener(this);
        yearButton.setOnClickListener(this);
        restoreButton.setOnClickListener(this);
        initBillingAndLoad();
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the billing connection after the superclass has run its own teardown.
        billing.disconnect();
    }

    /**
     * On show, the sheet is forced open to its expanded state and told to skip the collapsed
     * state, so dragging it down hides it instead of stopping halfway.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final com.google.android.material.bottomsheet.BottomSheetDialog dialog = (com.google.android.material.bottomsheet.BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(dialog1 -> {
            // design_bottom_sheet is the Material bottom sheet container inside the dialog, which
            // BottomSheetBehavior.from needs.
            FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setSkipCollapsed(true);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        });
        return dialog;
    }

    /**
     * Maps each result to feedback: PURCHASED shows the active plan, EMPTY_LIST and PENDING give
     * toasts, NETWORK_ERROR and INVALID_TOKEN open the retry dialog, OWNED opens a restore dialog,
     * CANCELLED shows nothing, and any other value shows unable_req.
     */
    @Override
    public void onPurchaseResult(PurchaseManager.PurchaseResult result) {
        if (result == PurchaseManager.PurchaseResult.PURCHASED) {
            showActiveSubscription();
        } else if (result == PurchaseManager.PurchaseResult.EMPTY_LIST) {
            Toast.makeText(getActivity(), getString(R.string.purchase_will_be_updated), Toast.LENGTH_LONG).show();
        } else if (result == PurchaseManager.PurchaseResult.PENDING) {
            Toast.makeText(getActivity(), getString(R.string.purchase_in_pending_status), Toast.LENGTH_LONG).show();
        } else if (result == PurchaseManager.PurchaseResult.NETWORK_ERROR) {
            showMessageDialog(getString(R.string.error), getString(R.string.unable_verify_purchase), getString(R.string.retry));
        } else if (result == PurchaseManager.PurchaseResult.OWNED) {
            showMessageDialog(getString(R.string.restore), getString(R.string.resub_msg), getString(R.string.restore));
        } else if (result != PurchaseManager.PurchaseResult.CANCELLED) {
            if (result == PurchaseManager.PurchaseResult.INVALID_TOKEN) {
                showMessageDialog(getString(R.string.error), getString(R.string.unable_verify_purchase), getString(R.string.retry));
            } else {
                Toast.makeText(getActivity(), getString(R.string.unable_req), Toast.LENGTH_LONG).show();
            }
        }
        // Runs after every branch, and clearing the field means a second callback finds nothing
        // left to dismiss.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Buttons are told apart by view id. Plan lookup uses contains on the SKU string, unlike the
     * exact equals in loadSkuDetails, and break stops at the first match.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == monthButton.getId()) {
            for (SkuDetails details : skuDetails) {
                if (details.getSku().contains(PurchaseManager.Subscription.MONTH.getSku())) {
                    // An unexpired yearly plan turns a monthly tap into a downgrade confirmation;
                    // any other state starts a plain purchase flow.
                    if (AppDelegate.getPurchase().isPurchased()
                            && AppDelegate.getPurchase().getExpiryTime() > System.currentTimeMillis()
                            && AppDelegate.getPurchase().getSku().equals(PurchaseManager.Subscription.YEAR.getSku())) {
                        String message = getString(R.string.downgrade);
                        confirmChange(message, details);
                    } else {
                        launchPurchase(details);
                    }

                    break;
                }
            }
        } else if (view.getId() == yearButton.getId()) {
            for (SkuDetails details : skuDetails) {
                if (details.getSku().contains(PurchaseManager.Subscription.YEAR.getSku())) {
                    // Mirror of the monthly case: an unexpired monthly plan turns a yearly tap
                    // into an upgrade confirmation.
                    if (AppDelegate.getPurchase().isPurchased()
                            && AppDelegate.getPurchase().getExpiryTime() > System.currentTimeMillis()
                            && AppDelegate.getPurchase().getSku().equals(PurchaseManager.Subscription.MONTH.getSku())) {
                        String message = getString(R.string.upgrade);
                        confirmChange(message, details);
                    } else {
                        launchPurchase(details);
                    }
                    break;
                }
            }
        } else if (view.getId() == restoreButton.getId()) {
            restorePurchases();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle takes effect only when called before the dialog is built in onCreateDialog,
        // which is why it sits in onCreate.
        setStyle(STYLE_NO_FRAME, R.style.MenuBottomStyle);

    }

}
