package in.callelin.storysaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.CookieManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Job 1: start and sign in; logout returns to the start. */
public class StartTest extends AppHarness {

    @Test
    public void signInStoresUserAndOpensHome() {
        ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = start.get();
        assertNotNull(main.findViewById(R.id.webView));

        CookieManager.getInstance().setCookie(MainActivity.COOKIE_URL, "ds_user_id=1000");
        CookieManager.getInstance().setCookie(MainActivity.COOKIE_URL, "sessionid=ck-tester-1000");
        assertTrue(main.checkSession(MainActivity.COOKIE_URL));

        assertEquals("1000", AppDelegate.getUserId());
        Intent home = nextStarted(main);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(main.isFinishing());

        AppDelegate.load(context());
        assertEquals("stored user read back", "1000", AppDelegate.getUserId());
    }
}
