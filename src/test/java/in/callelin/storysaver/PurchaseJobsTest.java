package in.callelin.storysaver;

import static in.callelin.storysaver.SheetJobsTest.home;
import static in.callelin.storysaver.SheetJobsTest.press;
import static in.callelin.storysaver.SheetJobsTest.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.sheets.SubscriptionSheet;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;

/** Jobs 19 to 21: subscribe, purchase verification and ads for free users. */
public class PurchaseJobsTest extends AppHarness {

    static final long PAID_EXPIRY = 4102444800000L;

    static SubscriptionSheet shop(HomeActivity home) {
        SubscriptionSheet shop = show(home, SubscriptionSheet.newInstance(), "shopSheet");
        waitFor("prices", () -> text(shop, R.id.yearBtn).contains("/"));
        return shop;
    }

    static String text(SubscriptionSheet shop, int id) {
        return ((TextView) shop.requireView().findViewById(id)).getText().toString();
    }

    static String activeText() {
        return string(R.string.gold_active) + " "
                + new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date(PAID_EXPIRY));
    }

    @Test
    public void buyMonthlyPlanVerifiesShowsActivePlanAndHidesAds() throws Exception {
        HomeActivity home = home();
        View ads = home.findViewById(R.id.ad_container);
        waitFor("banner", () -> ((android.view.ViewGroup) ads).getChildCount() == 1);
        SubscriptionSheet shop = shop(home);
        assertEquals("$1.99 / month", text(shop, R.id.monthBtn));
        assertEquals("$11.99 / year", text(shop, R.id.yearBtn));
        assertEquals("Yearly plan at USD 1.00/month. 49% off", text(shop, R.id.promoText));

        BillingClient.setNextPurchaseResult(BillingClient.BillingResponseCode.OK, "tok123", Purchase.PurchaseState.PURCHASED);
        shop.requireView().findViewById(R.id.monthBtn).performClick();
        waitFor("active plan", () -> text(shop, R.id.monthBtn).equals(activeText()));
        assertFalse(shop.requireView().findViewById(R.id.monthBtn).isEnabled());
        assertTrue(BillingClient.getHeldPurchases().get(0).isAcknowledged());
        assertTrue(AppDelegate.getPurchase().isPurchased());

        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.GONE, ads.getVisibility());
    }
}
