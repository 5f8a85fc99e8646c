package in.callelin.storysaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.sheets.StoryItem;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import in.callelin.storysaver.utils.ApiClient;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.ApiServer;

/** Jobs 2 to 6 (demo, home tray, filter, open a story, open a live entry) and the rules they rest on. */
@Config(qualifiers = "w411dp-h3000dp")
public class HomeTest extends AppHarness {

    static HomeActivity home() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    static RecyclerView tray(HomeActivity home) {
        return home.findViewById(R.id.recycler);
    }

    static HomeActivity loadedHome(int cells) {
        HomeActivity home = home();
        waitFor("the tray", () -> tray(home).getAdapter().getItemCount() == cells);
        waitFor("layout", () -> tray(home).getChildCount() == cells);
        return home;
    }

    /** Taps the tray cell of a username (the ring above the name). */
    static void tapCell(HomeActivity home, String username) {
        View name = withText(tray(home), username);
        assertNotNull(username, name);
        ((View) name.getParent()).findViewById(R.id.instaView).performClick();
    }

    /** The drawer row showing the title. */
    static View row(HomeActivity home, String title) {
        View text = withText(home.findViewById(R.id.navRecycler), title);
        return text == null ? null : (View) text.getParent();
    }

    static Intent waitStarted(Activity activity) {
        Intent[] got = new Intent[1];
        waitFor("an activity", () -> (got[0] = nextStarted(activity)) != null);
        return got[0];
    }

    static String closedBase() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/storysaver/api/";
        }
    }

    @Test
    public void demoTrayOpensMediaWithoutRequest() {
        AppDelegate.setDemoMode(true);
        HomeActivity home = loadedHome(2);
        assertNotNull(withText(home.findViewById(R.id.navRecycler), "demo.user"));
        tapCell(home, "demo.friend");
        Intent media = nextStarted(home);
        assertEquals(MediaActivity.class.getName(), media.getComponent().getClassName());
        assertEquals(2, media.getParcelableArrayListExtra("datalist").size());

        row(home, string(R.string.posts)).performClick();
        View fetch = home.getSupportFragmentManager().findFragmentByTag("fetchDialog").getView();
        ((EditText) fetch.findViewById(R.id.editText)).setText("https://www.instagram.com/p/SUNNYPOST1/");
        fetch.findViewById(R.id.button).performClick();
        assertEquals(string(R.string.demo_not_support), toast());

        row(home, string(R.string.chat_snap)).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(string(R.string.nothing_more_found), toast());
    }

    @Test
    public void trayShowsUserThenLiveThenStories() throws Exception {
        signIn();
        HomeActivity home = loadedHome(4);
        assertNotNull(withText(home.findViewById(R.id.navRecycler), "tester"));
        String[] order = {"star.live", "sunny.days", "quiet.fox", "star.live"};
        for (int i = 0; i < 4; i++) {
            TextView name = tray(home).getChildAt(i).findViewById(R.id.usernameText);
            assertEquals(order[i], name.getText().toString());
        }
        assertEquals(View.GONE, home.findViewById(R.id.errText).getVisibility());
    }

    @Test
    public void searchFieldFiltersTray() throws Exception {
        signIn();
        HomeActivity home = loadedHome(4);
        SearchView search = (SearchView) shadowOf(home).getOptionsMenu().findItem(R.id.action_search).getActionView();
        search.setQuery(" STAR. live ", false);
        assertEquals(2, tray(home).getAdapter().getItemCount());
        search.setQuery("", false);
        assertEquals(4, tray(home).getAdapter().getItemCount());
    }

    @Test
    public void storyOpensInMedia() throws Exception {
        signIn();
        HomeActivity home = loadedHome(4);
        tapCell(home, "sunny.days");
        Intent media = waitStarted(home);
        assertEquals(MediaActivity.class.getName(), media.getComponent().getClassName());
        assertEquals("story", media.getStringExtra("type"));
        assertEquals("sunny.days", media.getStringExtra("username"));
        assertEquals(3, media.getParcelableArrayListExtra("datalist").size());
    }

    @Test
    public void liveOpensInMediaAsLive() throws Exception {
        signIn();
        HomeActivity home = loadedHome(4);
        tray(home).getChildAt(0).findViewById(R.id.instaView).performClick();
        Intent media = nextStarted(home);
        assertEquals("live", media.getStringExtra("type"));
        ArrayList<StoryItem> items = media.getParcelableArrayListExtra("datalist");
        assertEquals(server.mediaUrl("clip.mp4"), items.get(0).getVideo());
        MediaActivity viewer = Robolectric.buildActivity(MediaActivity.class, media).setup().get();
        assertEquals(View.GONE, viewer.findViewById(R.id.repostBtn).getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.multiBtn).getVisibility());
        TextView time = viewer.findViewById(R.id.timestampText);
        assertEquals(string(R.string.live), time.getText().toString());
        TextView name = viewer.findViewById(R.id.nameText);
        assertNotNull("verified badge", name.getCompoundDrawables()[2]);
    }

    @Test
    public void requestSignatures() {
        ApiClient api = new ApiClient(Robolectric.buildActivity(Activity.class).get());
        assertEquals("b87ede57519d4d54b24424b766d910897a3ce2057a9d1f4c6de5299904e41ff2",
                api.sha256Salted("profile1000ds_user_id=1000; sessionid=ck-tester-1000"));
        assertEquals("50e52bf968ac950f6b68895b57ec64d8341b3a10d3f29c337526ed481b65debf",
                api.sha256Salted("story2001ds_user_id=1000; sessionid=ck-tester-1000"));
    }

    @Test
    public void emptyRepliesAndPullToRefresh() throws Exception {
        File data = File.createTempFile("api-data", ".json");
        Files.copy(new File("stubs/api-data.json").toPath(), data.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        ApiServer own = ApiServer.start(data);
        try {
            System.setProperty("storysaver.api.base", own.baseUrl());
            signIn();
            HomeActivity home = loadedHome(4);

            editAccounts(data, acc -> put(acc, "stories", new JSONArray()));
            tapCell(home, "sunny.days");
            waitForToast(string(R.string.nothing_more_found));
            assertNull(nextStarted(home));

            editAccounts(data, acc -> put(acc, "followed", false));
            SwipeRefreshLayout refresh = home.findViewById(R.id.swipeRefresh);
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
            waitFor("the empty tray", () -> tray(home).getAdapter().getItemCount() == 0);
            assertEquals(View.VISIBLE, home.findViewById(R.id.errText).getVisibility());
            assertFalse(refresh.isRefreshing());
        } finally {
            own.stop();
            data.delete();
        }
    }

    private static void editAccounts(File data, Consumer<JSONObject> edit) throws Exception {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(data.toPath()), "UTF-8"));
        JSONArray accounts = json.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) edit.accept(accounts.getJSONObject(i));
        Files.write(data.toPath(), json.toString().getBytes("UTF-8"));
    }

    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void failedRequestsToastUnableReq() throws Exception {
        String unable = string(R.string.unable_req);
        signIn();
        System.setProperty("storysaver.api.base", closedBase());
        HomeActivity down = home();
        waitForToast(unable);
        assertFalse(((SwipeRefreshLayout) down.findViewById(R.id.swipeRefresh)).isRefreshing());

        ShadowToast.reset();
        System.setProperty("storysaver.api.base", server.baseUrl());
        AppDelegate.setUser("1000", "ds_user_id=1000; sessionid=bad");
        HomeActivity refused = home();
        waitForToast(unable);
        assertEquals(0, tray(refused).getAdapter().getItemCount());

        ShadowToast.reset();
        signIn();
        HomeActivity home = loadedHome(4);
        System.setProperty("storysaver.api.base", closedBase());
        tapCell(home, "sunny.days");
        waitForToast(unable);
        System.setProperty("storysaver.api.base", server.baseUrl());
        tapCell(home, "sunny.days");
        assertNotNull("the tray answers again", waitStarted(home));
    }

    @Test
    public void interstitialOnEveryThirdOpenForFreeUser() throws Exception {
        signIn();
        HomeActivity home = loadedHome(4);
        Field adField = HomeActivity.class.getDeclaredField("interstitialAd");
        adField.setAccessible(true);
        waitFor("the interstitial", () -> get(adField, home) != null);
        int[] shown = {0};
        InterstitialAd counting = new InterstitialAd("unit") {
            @Override
            public void show(Activity activity) {
                shown[0]++;
                super.show(activity);
            }
        };
        adField.set(home, counting);
        int[] expected = {0, 0, 1, 1, 1, 2, 2, 2, 2, 3};
        for (int open = 0; open < expected.length; open++) {
            // opens 7 to 9 find no ad: the failed third open counts again on the next one
            adField.set(home, open >= 6 && open <= 8 ? null : counting);
            tapCell(home, "sunny.days");
            assertNotNull("open " + (open + 1), waitStarted(home));
            assertEquals("ads after open " + (open + 1), expected[open], shown[0]);
        }

        BillingClient.holdPurchase("storysaver.month", "tok123", Purchase.PurchaseState.PURCHASED, true);
        HomeActivity premium = loadedHome(4);
        waitFor("the purchase", () -> AppDelegate.getPurchase().isPurchased());
        adField.set(premium, counting);
        for (int open = 0; open < 3; open++) {
            tapCell(premium, "sunny.days");
            assertNotNull(waitStarted(premium));
        }
        assertEquals("no ad for premium", 3, shown[0]);
    }

    private static Object get(Field field, Object target) {
        try {
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }
}
