package in.callelin.storysaver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.android.billingclient.api.BillingClient;

import in.callelin.storysaver.utils.UserInfoPrefs;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ApiServer;

/**
 * Shared set-up of the tests: the API stand-in with the sample data, a free user with fresh
 * preferences, an empty billing store, and helpers that let the main looper run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    protected static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ApiServer.start(testData());
    }

    /**
     * The tests' data: the sample data with the purchase token "tok123" listed as paid (the
     * sample data lists none), beside a copy of its media.
     */
    private static File testData() throws Exception {
        File media = new File("target/test-data/media");
        media.mkdirs();
        for (File file : new File("stubs/media").listFiles()) {
            Files.copy(file.toPath(), new File(media, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/api-data.json")), StandardCharsets.UTF_8));
        data.put("paid_tokens", new JSONObject().put("tok123",
                new JSONObject().put("sku", "storysaver.month").put("expiry", 4102444800000L)));
        File file = new File("target/test-data/api-data.json");
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void freshApp() throws Exception {
        System.setProperty("storysaver.api.base", server.baseUrl());
        Field instance = UserInfoPrefs.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        BillingClient.resetStore();
        AppDelegate.load(context());
    }

    protected static Context context() {
        return ApplicationProvider.getApplicationContext();
    }

    /** Stores the sample data's signed-in account as MainActivity does, and loads it. */
    protected static void signIn() throws Exception {
        JSONObject user = new JSONObject().put("user_id", "1000")
                .put("cookie", "ds_user_id=1000; sessionid=ck-tester-1000");
        UserInfoPrefs.getInstance(context()).putJson(UserInfoPrefs.PrefKey.KEY_USER.getValue(), user);
        AppDelegate.load(context());
    }

    /** Runs the main looper until the condition holds (network replies arrive through it). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void waitForToast(String text) {
        waitFor("toast " + text, () -> text.equals(toast()));
    }

    protected static String string(int id) {
        return context().getString(id);
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Finds the first view under root that shows the given text. */
    protected static View withText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
