/*
 * Checks signing in and logging out: cookies for COOKIE_URL let MainActivity.checkSession store
 * the user id, open HomeActivity and finish, while logout from HomeActivity clears the cookie and
 * the stored user and returns to the sign-in web page. AppDelegate.load reads the stored user back
 * to show the change was saved.
 */
package in.callelin.storysaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Job 1: start and sign in; logout returns to the start. */
public class StartTest extends AppHarness {

    @Test
    public void signInStoresUserAndOpensHome() {
        ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = start.get();
        assertNotNull(main.findViewById(R.id.webView));

        // Sets a user id cookie and a session cookie; with both present, checkSession returns
        // true.
        CookieManager.getInstance().setCookie(MainActivity.COOKIE_URL, "ds_user_id=1000");
        CookieManager.getInstance().setCookie(MainActivity.COOKIE_URL, "sessionid=ck-tester-1000");
        assertTrue(main.checkSession(MainActivity.COOKIE_URL));

        assertEquals("1000", AppDelegate.getUserId());
        Intent home = nextStarted(main);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(main.isFinishing());

        // Reloading from the context proves the user id was stored, not only held in memory.
        AppDelegate.load(context());
        assertEquals("stored user read back", "1000", AppDelegate.getUserId());
    }

    @Test
    @Config(qualifiers = "w411dp-h3000dp")
    public void logoutClearsUserAndReturnsToSignIn() throws Exception {
        signIn();
        // A session cookie is set so the check after logout shows it was cleared.
        CookieManager.getInstance().setCookie(MainActivity.COOKIE_URL, "sessionid=ck-tester-1000");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        HomeTest.row(home, string(R.string.logout)).performClick();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idled so the logout handler runs before the started intent is read.
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();

        Intent start = nextStarted(home);
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        assertTrue(home.isFinishing());
        assertNull(CookieManager.getInstance().getCookie(MainActivity.COOKIE_URL));

        // Rebuilt from the intent logout started: the sign-in page stays open with its webView
        // rather than jumping to home.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        assertFalse("the sign-in page, not home", main.isFinishing());
        assertNotNull(main.findViewById(R.id.webView));

        AppDelegate.load(context());
        assertNull("stored user read back as none", AppDelegate.getUserId());
    }
}
