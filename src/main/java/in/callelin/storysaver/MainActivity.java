package in.callelin.storysaver;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import in.callelin.storysaver.utils.UserInfoPrefs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher. A stored user goes straight to HomeActivity; otherwise the Instagram sign-in page
 * is shown, and once its cookies hold ds_user_id and sessionid the user is stored and HomeActivity
 * opens. The demo button opens HomeActivity in demo mode without a user.
 */
public class MainActivity extends AppCompatActivity {

    static final String COOKIE_URL = "https://www.instagram.com/";

    private boolean signedIn = false; // set once, so later page loads do not open HomeActivity again

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppDelegate.getUserId() != null && AppDelegate.getCookie() != null) {
            openHome();
            return;
        }
        setContentView(R.layout.activity_main);

        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                checkSession(COOKIE_URL);
            }
        });
        webView.loadUrl("https://www.instagram.com/accounts/login/");

        findViewById(R.id.demoBtn).setOnClickListener(v -> {
            AppDelegate.setDemoMode(true);
            openHome();
        });
    }

    /**
     * Reads the cookies of url. When both ds_user_id and sessionid are there, stores the user
     * {"user_id", "cookie" (the whole cookie string)}, opens HomeActivity and returns true.
     */
    public boolean checkSession(String url) {
        if (signedIn) return true;
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie == null) return false;

        String userId = null, sessionId = null;
        for (String part : cookie.split(";")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length < 2 || pair[1].isEmpty()) continue;
            if (pair[0].equals("ds_user_id")) userId = pair[1];
            else if (pair[0].equals("sessionid")) sessionId = pair[1];
        }
        if (userId == null || sessionId == null) return false;

        JSONObject user = new JSONObject();
        try {
            user.put("user_id", userId).put("cookie", cookie);
        } catch (JSONException e) {
            return false;
        }
        signedIn = true;
        UserInfoPrefs.getInstance(this).putJson(UserInfoPrefs.PrefKey.KEY_USER.getValue(), user);
        AppDelegate.setDemoMode(false);
        AppDelegate.setUser(userId, cookie);
        openHome();
        return true;
    }

    private void openHome() {
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }
}
