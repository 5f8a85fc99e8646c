/*
 * Drives the subscription features end to end against the BillingClient store: the
 * SubscriptionSheet's prices and buttons, PurchaseManager's mapping of billing answers and verify
 * replies to PurchaseResult values, restoring held purchases at start-up and from the Restore
 * button, the messages each result shows, and plan changes. Tests arm the store with
 * setNextPurchaseResult or holdPurchase before the click or start-up that reads it, because
 * launchBillingFlow takes the armed result once and every store answer is posted to the main
 * looper. Shared state across steps is the store's static purchase list and
 * AppDelegate.getPurchase().
 */
package in.callelin.storysaver;

import static in.callelin.storysaver.SheetJobsTest.home;
import static in.callelin.storysaver.SheetJobsTest.press;
import static in.callelin.storysaver.SheetJobsTest.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.sheets.SubscriptionSheet;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import in.callelin.storysaver.utils.PurchaseManager;
import in.callelin.storysaver.utils.PurchaseManager.PurchaseResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Jobs 19 to 21: subscribe, purchase verification and ads for free users. */
public class PurchaseJobsTest extends AppHarness {

    /**
     * Expiry time in epoch milliseconds that a verified purchase is expected to report; activeText
     * formats it, and restore tests compare getExpiryTime against it directly.
     */
    static final long PAID_EXPIRY = 4102444800000L;

    /**
     * Shows the sheet under the "shopSheet" tag and returns only once the price labels are filled,
     * since they arrive after the asynchronous product query and a price label holds a "/" as in
     * "$11.99 / year".
     */
    static SubscriptionSheet shop(HomeActivity home) {
        SubscriptionSheet shop = show(home, SubscriptionSheet.newInstance(), "shopSheet");
        waitFor("prices", () -> text(shop, R.id.yearBtn).contains("/"));
        return shop;
    }

    static String text(SubscriptionSheet shop, int id) {
        return ((TextView) shop.requireView().findViewById(id)).getText().toString();
    }

    /**
     * Label the month button is expected to show once a plan is active: the gold_active string, a
     * space, then PAID_EXPIRY as dd-MM-yyyy in the default locale.
     */
    static String activeText() {
        return string(R.string.gold_active) + " "
                + new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date(PAID_EXPIRY));
    }

    @Test
    public void buyMonthlyPlanVerifiesShowsActivePlanAndHidesAds() throws Exception {
        HomeActivity home = home();
        View ads = home.findViewById(R.id.ad_container);
        // The banner is added after start-up, so this waits for exactly one child in the ad
        // container before ads are checked again at the end.
        waitFor("banner", () -> ((android.view.ViewGroup) ads).getChildCount() == 1);
        SubscriptionSheet shop = shop(home);
        assertEquals("$1.99 / month", text(shop, R.id.monthBtn));
        assertEquals("$11.99 / year", text(shop, R.id.yearBtn));
        // The expected text fits the two prices: 11.99 / 12 ≈ 0.999 shown as 1.00 a month, and 1 −
        // 11.99 / (12 × 1.99 = 23.88) ≈ 0.498, expected here as 49%.
        assertEquals("Yearly plan at USD 1.00/month. 49% off", text(shop, R.id.promoText));

        // Arms the next launchBillingFlow only: the store will hold an unacknowledged purchase
        // with token tok123 and report it as PURCHASED.
        BillingClient.setNextPurchaseResult(BillingClient.BillingResponseCode.OK, "tok123", Purchase.PurchaseState.PURCHASED);
        shop.requireView().findViewById(R.id.monthBtn).performClick();
        // Verification runs asynchronously after the store answers, so this waits until the month
        // button turns into the active-plan label.
        waitFor("active plan", () -> text(shop, R.id.monthBtn).equals(activeText()));
        assertFalse(shop.requireView().findViewById(R.id.monthBtn).isEnabled());
        // The store held tok123 unacknowledged, so this proves the app acknowledged it after
        // verifying.
        assertTrue(BillingClient.getHeldPurchases().get(0).isAcknowledged());
        assertTrue(AppDelegate.getPurchase().isPurchased());

        // Dismisses the dialog shown after the purchase; by then the ad container must be GONE.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.GONE, ads.getVisibility());
    }

    @Test
    public void appRestoreVerifiesHeldPurchaseOrResetsStatus() throws Exception {
        // Held as if bought earlier and not acknowledged, before HomeActivity starts, so the
        // start-up query finds it.
        BillingClient.holdPurchase("storysaver.month", "tok123", Purchase.PurchaseState.PURCHASED, false);
        HomeActivity home = home();
        waitFor("verified", () -> AppDelegate.getPurchase().isPurchased());
        assertEquals("storysaver.month", AppDelegate.getPurchase().getSku());
        assertEquals(PAID_EXPIRY, AppDelegate.getPurchase().getExpiryTime());
        // Start-up restore acknowledges too, since the held purchase began unacknowledged.
        waitFor("acknowledged", () -> BillingClient.getHeldPurchases().get(0).isAcknowledged());
        waitFor("no ads", () -> home.findViewById(R.id.ad_container).getVisibility() == View.GONE);

        // With the store emptied, a new HomeActivity finds no purchase, so the stored status must
        // reset to not purchased with expiry 0 and the banner must come back.
        BillingClient.resetStore();
        HomeActivity again = home();
        waitFor("reset", () -> !AppDelegate.getPurchase().isPurchased());
        assertEquals(0, AppDelegate.getPurchase().getExpiryTime());
        waitFor("banner", () -> ((android.view.ViewGroup) again.findViewById(R.id.ad_container)).getChildCount() == 1);
        assertEquals(View.VISIBLE, again.findViewById(R.id.ad_container).getVisibility());
    }

    /**
     * Runs one purchase flow and returns its result. results is cleared first so waitFor sees only
     * this flow's answer; the store posts the outcome to the main looper, so the result arrives
     * later than launchPurchaseFlow returns.
     */
    static PurchaseResult buy(PurchaseManager billing, List<PurchaseResult> results, SkuDetails sku,
                              int code, String token, int state) {
        results.clear();
        BillingClient.setNextPurchaseResult(code, token, state);
        billing.launchPurchaseFlow(sku);
        waitFor("purchase result", () -> !results.isEmpty());
        return results.get(0);
    }

    @Test
    public void billingResponsesAndVerifyRepliesMapToResults() {
        // A bare Activity is enough here: PurchaseManager is tested without HomeActivity or its
        // sheets.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<PurchaseResult> results = new ArrayList<>();
        PurchaseManager billing = new PurchaseManager(activity, results::add);
        // The store answers startConnection on the main looper, so readiness is waited for before
        // products are queried.
        billing.startConnection(ready -> { });
        waitFor("connected", billing::isReady);
        List<SkuDetails> skus = new ArrayList<>();
        billing.querySkuDetails(skus::addAll);
        // The products file is expected to yield two products, with the monthly plan first.
        waitFor("products", () -> skus.size() == 2);
        SkuDetails month = skus.get(0);
        assertEquals("storysaver.month", month.getSku());
        int ok = BillingClient.BillingResponseCode.OK;
        int paid = Purchase.PurchaseState.PURCHASED;

        // A non-OK code comes back with a null purchase list and nothing is held; each such code
        // maps to its own result.
        assertEquals(PurchaseResult.CANCELLED, buy(billing, results, month, BillingClient.BillingResponseCode.USER_CANCELED, null, 0));
        assertEquals(PurchaseResult.OWNED, buy(billing, results, month, BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, null, 0));
        assertEquals(PurchaseResult.ERROR, buy(billing, results, month, BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE, null, 0));
        // OK with PENDING or UNSPECIFIED_STATE holds a purchase but yields PENDING or UNSPECIFIED
        // rather than PURCHASED.
        assertEquals(PurchaseResult.PENDING, buy(billing, results, month, ok, "tokP", Purchase.PurchaseState.PENDING));
        assertEquals(PurchaseResult.UNSPECIFIED, buy(billing, results, month, ok, "tokU", Purchase.PurchaseState.UNSPECIFIED_STATE));
        // Index 0 is tokP, the first purchase held in this test, since the store appends; tokU,
        // held after it, is not acknowledged either.
        assertFalse("pending and unknown states are not acknowledged", BillingClient.getHeldPurchases().get(0).isAcknowledged());
        // verify: a token the server does not list as paid is not premium
        assertEquals(PurchaseResult.ERROR, buy(billing, results, month, ok, "tokX", paid));
        // tokX was held and reported PURCHASED by the store, yet the premium status stays off
        // because verification refused it.
        assertFalse(AppDelegate.getPurchase().isPurchased());
        assertEquals(PurchaseResult.PURCHASED, buy(billing, results, month, ok, "tok123", paid));
        assertTrue(AppDelegate.getPurchase().isPurchased());
        // a reply that is not 2xx, and no reply at all
        System.setProperty("storysaver.api.base", server.baseUrl() + "nothing/");
        // The base URL is pointed at a path with no handler, so the verify reply is not 2xx and
        // the result is INVALID_TOKEN.
        assertEquals(PurchaseResult.INVALID_TOKEN, buy(billing, results, month, ok, "tok123", paid));
        // Nothing listens on port 1 of the loopback address, so the verify request fails to
        // connect and gives NETWORK_ERROR.
        System.setProperty("storysaver.api.base", "http://127.0.0.1:1/");
        assertEquals(PurchaseResult.NETWORK_ERROR, buy(billing, results, month, ok, "tok123", paid));
    }

    @Test
    public void restoreButtonRestoresHeldPlanOrSaysNothingToRestore() throws Exception {
        HomeActivity home = home();
        SubscriptionSheet shop = shop(home);
        View restore = shop.requireView().findViewById(R.id.restoreBtn);
        // With an empty store, Restore only toasts nothing_restore and leaves the status
        // unpurchased.
        restore.performClick();
        waitForToast(string(R.string.nothing_restore));
        assertFalse(AppDelegate.getPurchase().isPurchased());

        BillingClient.holdPurchase("storysaver.month", "tok123", Purchase.PurchaseState.PURCHASED, true);
        // The store now holds an acknowledged tok123, so Restore verifies it, relabels the month
        // button and opens a dialog titled sub_active.
        restore.performClick();
        waitFor("active plan", () -> text(shop, R.id.monthBtn).equals(activeText()));
        assertEquals(string(R.string.sub_active), ((TextView) latestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());

        // Cleared so the toast read below can only come from the next click.
        ShadowToast.reset();
        // Emptying the store would make a fresh query find nothing; the status staying purchased
        // shows the active plan was not queried again.
        BillingClient.resetStore();
        restore.performClick();
        assertEquals("an active plan is not queried again", string(R.string.nothing_restore), toast());
        assertTrue(AppDelegate.getPurchase().isPurchased());
    }

    /**
     * Message text of the newest dialog, for the results that answer with a dialog instead of a
     * toast.
     */
    static String message() {
        TextView view = latestDialog().findViewById(android.R.id.message);
        return view.getText().toString();
    }

    @Test
    public void eachPurchaseResultGivesItsMessage() throws Exception {
        HomeActivity home = home();
        SubscriptionSheet shop = shop(home);
        // Feeds results straight to the sheet, skipping billing, to check only the message each
        // one gives.
        shop.onPurchaseResult(PurchaseResult.EMPTY_LIST);
        assertEquals(string(R.string.purchase_will_be_updated), toast());
        shop.onPurchaseResult(PurchaseResult.PENDING);
        assertEquals(string(R.string.purchase_in_pending_status), toast());
        shop.onPurchaseResult(PurchaseResult.UNSPECIFIED);
        assertEquals(string(R.string.unable_req), toast());
        // NETWORK_ERROR and INVALID_TOKEN both open a dialog with unable_verify_purchase; each is
        // dismissed with the negative button before the next result.
        shop.onPurchaseResult(PurchaseResult.NETWORK_ERROR);
        assertEquals(string(R.string.unable_verify_purchase), message());
        press(DialogInterface.BUTTON_NEGATIVE);
        shop.onPurchaseResult(PurchaseResult.INVALID_TOKEN);
        assertEquals(string(R.string.unable_verify_purchase), message());
        press(DialogInterface.BUTTON_NEGATIVE);
        // Reset so the null toast below shows CANCELLED gave no toast; the newest dialog is the
        // one already dismissed.
        ShadowToast.reset();
        shop.onPurchaseResult(PurchaseResult.CANCELLED);
        assertEquals(null, toast());
        assertFalse(latestDialog().isShowing());

        // already owned: the dialog's Restore button restores the held plan
        BillingClient.holdPurchase("storysaver.month", "tok123", Purchase.PurchaseState.PURCHASED, true);
        // OWNED opens the resub_msg dialog; its positive button restores the purchase held just
        // before, relabelling the month button.
        shop.onPurchaseResult(PurchaseResult.OWNED);
        assertEquals(string(R.string.resub_msg), message());
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor("active plan", () -> text(shop, R.id.monthBtn).equals(activeText()));
    }

    @Test
    public void planChangeAsksFirstThenReplacesTheHeldPlan() throws Exception {
        // An acknowledged monthly plan is held before start-up so the sheet opens with the plan
        // already active.
        BillingClient.holdPurchase("storysaver.month", "tok123", Purchase.PurchaseState.PURCHASED, true);
        HomeActivity home = home();
        waitFor("verified", () -> AppDelegate.getPurchase().isPurchased());
        SubscriptionSheet shop = shop(home);
        assertEquals(activeText(), text(shop, R.id.monthBtn));
        View year = shop.requireView().findViewById(R.id.yearBtn);

        // With a plan active, the year button asks first with sub_changes; the negative button
        // cancels it.
        year.performClick();
        assertEquals(string(R.string.sub_changes), message());
        press(DialogInterface.BUTTON_NEGATIVE);
        // Armed only after the cancel so the second click's flow is the one that takes this
        // result.
        BillingClient.setNextPurchaseResult(BillingClient.BillingResponseCode.OK, "tok456", Purchase.PurchaseState.PURCHASED);
        year.performClick();
        // The confirm button of the change dialog is labelled with the upgrade string.
        assertEquals(string(R.string.upgrade), ((Button) ((androidx.appcompat.app.AlertDialog) latestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE)).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        // The old tok123 stays held beside the new tok456, so the store holds two and the year
        // purchase, appended last, sits at index 1.
        waitFor("new plan held", () -> BillingClient.getHeldPurchases().size() == 2);
        assertEquals("storysaver.year", BillingClient.getHeldPurchases().get(1).getSkus().get(0));
    }
}
