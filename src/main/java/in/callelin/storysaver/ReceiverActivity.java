package in.callelin.storysaver;

import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.sheets.FetchSheet;

/**
 * Opened from ReceiverService's notification with the copied link in "shared_url". It only hosts
 * a FetchSheet that is given the link, so the post is fetched by FetchSheet's own request and
 * opened in MediaActivity (a failure toasts unable_req there). The activity finishes when the
 * sheet goes away.
 */
public class ReceiverActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("shared_url");
        if (url == null || url.trim().isEmpty()) {
            Toast.makeText(this, getString(R.string.unable_req), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        getSupportFragmentManager().registerFragmentLifecycleCallbacks(
                new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentDestroyed(@NonNull FragmentManager fm, @NonNull Fragment f) {
                        if (f instanceof FetchSheet && !isChangingConfigurations()) finish();
                    }
                }, false);

        // After a re-creation the restored sheet is already shown.
        if (savedInstanceState != null) return;

        FetchSheet sheet = FetchSheet.newInstance();
        sheet.type = typeOf(url);
        sheet.title = getString(sheet.type == 1 ? R.string.reels : sheet.type == 2 ? R.string.igtv : R.string.posts);
        sheet.url = url;
        sheet.show(getSupportFragmentManager(), "fetchDialog");
    }

    /** The "type" FetchSheet sends: 1 for a reel link, 2 for an IGTV link, else 0 (a post). */
    static int typeOf(String url) {
        if (url.contains("/reel/")) return 1;
        if (url.contains("/tv/")) return 2;
        return 0;
    }
}
