package in.callelin.storysaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import app.sheets.WebSheet;

import in.callelin.storysaver.utils.UserInfoPrefs;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** Jobs 22 to 25: dark mode, link auto-detect, rate prompt, drawer tools. */
@Config(qualifiers = "w411dp-h3000dp")
public class DrawerTest extends AppHarness {

    private static void tap(HomeActivity home, int title) {
        HomeTest.row(home, string(title)).performClick();
    }

    private static CheckBox box(HomeActivity home, int title) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));  // rebinding and its animation
        return HomeTest.row(home, string(title)).findViewById(R.id.checkBox);
    }

    private static void press(HomeActivity home, int title) {
        CheckBox box = box(home, title);
        box.setPressed(true);
        box.performClick();
        box.setPressed(false);  // the touch ends
    }

    private static void click(int button) {
        ((AlertDialog) latestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void drawerToolsOpenTheirTargets() throws Exception {
        signIn();
        HomeActivity home = HomeTest.home();

        tap(home, R.string.share_app);
        Intent share = nextStarted(home).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(AppDelegate.getPlayStoreUrl()));

        tap(home, R.string.rate_app);
        Intent rate = nextStarted(home);
        assertEquals("com.android.vending", rate.getPackage());
        assertEquals(AppDelegate.getPlayStoreUrl(), rate.getDataString());

        tap(home, R.string.send_feedback);
        Intent mail = nextStarted(home).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", mail.getDataString());
        assertEquals(AppDelegate.getDevEmail(), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        tap(home, R.string.tutorial);
        assertEquals("vnd.youtube", nextStarted(home).getData().getScheme());

        tap(home, R.string.privacy_policy);
        WebSheet web = (WebSheet) home.getSupportFragmentManager().findFragmentByTag("webDialog");
        assertEquals(AppDelegate.getPrivacyUrl(), web.url);
        web.dismiss();

        tap(home, R.string.security);
        waitFor("the security sheet", () -> home.getSupportFragmentManager().findFragmentByTag("securitySheet") != null);

        withText(home.findViewById(R.id.navRecycler), "v2.0").performClick();
        assertNotNull(withText(latestDialog().getWindow().getDecorView(), string(R.string.credit)));

        assertNull("no auto-detect from Android 10 on", HomeTest.row(home, string(R.string.autodetect)));
    }

    @Test
    public void rateAndTutorialFallBackWithoutTheirApps() throws Exception {
        signIn();
        HomeActivity home = HomeTest.home();
        shadowOf((Application) context()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(AppDelegate.getPlayStoreUrl()));
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(web, MediaViewTest.resolver("browser"));
        tap(home, R.string.rate_app);
        Intent rate = nextStarted(home);
        assertNull(rate.getPackage());
        assertEquals(AppDelegate.getPlayStoreUrl(), rate.getDataString());

        tap(home, R.string.tutorial);
        assertEquals(string(R.string.install_yt_first), toast());
    }

    @Test
    public void darkModeIsStoredAndApplied() throws Exception {
        signIn();
        HomeActivity home = HomeTest.home();
        press(home, R.string.dark_mode);
        assertTrue(AppDelegate.isDarkMode());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        AppDelegate.load(context());
        assertTrue("read back", AppDelegate.isDarkMode());
    }

    @Test
    public void ratePromptOnThirdLaunch() throws Exception {
        signIn();
        UserInfoPrefs prefs = UserInfoPrefs.getInstance(context());
        String key = UserInfoPrefs.PrefKey.KEY_REVIEW.getValue();
        for (int launch = 1; launch <= 2; launch++) {
            HomeTest.home();
            assertNull(latestDialog());
        }
        HomeTest.home();
        click(DialogInterface.BUTTON_NEUTRAL);  // later
        assertEquals(2, prefs.getInt(key));

        HomeActivity fourth = HomeTest.home();
        click(DialogInterface.BUTTON_POSITIVE);  // rate
        assertEquals("com.android.vending", nextStarted(fourth).getPackage());
        assertEquals(3, prefs.getInt(key));

        Dialog asked = latestDialog();
        HomeTest.home();
        assertEquals("not asked again", asked, latestDialog());

        prefs.putInt(key, 2);
        HomeTest.home();
        click(DialogInterface.BUTTON_NEGATIVE);  // never
        assertEquals(3, prefs.getInt(key));
    }

    @Test
    @Config(sdk = 28)
    public void autoDetectServiceNotifiesCopiedLinks() throws Exception {
        signIn();
        HomeActivity home = HomeTest.home();

        press(home, R.string.autodetect);
        click(DialogInterface.BUTTON_POSITIVE);  // cancel
        assertFalse(box(home, R.string.autodetect).isChecked());
        assertNull(shadowOf(home).getNextStartedService());

        press(home, R.string.autodetect);
        click(DialogInterface.BUTTON_NEGATIVE);  // start
        Intent start = shadowOf(home).getNextStartedService();
        assertEquals(ReceiverService.class.getName(), start.getComponent().getClassName());
        ServiceController<ReceiverService> service = Robolectric.buildService(ReceiverService.class, start)
                .create().startCommand(0, 1);
        waitFor("the service status", () -> !latestDialog().isShowing());
        assertTrue(box(home, R.string.autodetect).isChecked());
        assertTrue(AppDelegate.isAutodetect());

        ClipboardManager clipboard = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "https://www.instagram.com/p/SUNNYPOST1/"));
        NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        Thread.sleep(1001);  // a later second, so a second notification
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "https://www.instagram.com/reel/OTHER/"));
        assertEquals(2, shadowOf(notifications).getAllNotifications().size());
        Intent open = null;
        for (Notification shown : shadowOf(notifications).getAllNotifications()) {
            Intent saved = shadowOf(shown.contentIntent).getSavedIntent();
            if (saved.getStringExtra("shared_url").contains("SUNNYPOST1")) open = saved;
        }
        assertNotNull("the first link's notification opens that link", open);
        ReceiverActivity receiver = Robolectric.buildActivity(ReceiverActivity.class, open).setup().get();
        Intent media = HomeTest.waitStarted(receiver);
        assertEquals(MediaActivity.class.getName(), media.getComponent().getClassName());
        assertEquals("sunny.days", media.getStringExtra("username"));

        press(home, R.string.autodetect);
        assertEquals(ReceiverService.class.getName(), shadowOf(home).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        waitFor("the service stop", () -> !latestDialog().isShowing());
        assertFalse(box(home, R.string.autodetect).isChecked());
        assertFalse(AppDelegate.isAutodetect());
    }
}
