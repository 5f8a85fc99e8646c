package in.callelin.storysaver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.google.android.exoplayer2.ui.PlayerView;

import ads.AdManager;

import f.d_2;

import y2.c2_2;
import y2.k1_2;
import y2.q_2;

/**
 * Plays the media named by the "url" extra. The "type" extra must be present, since it is compared
 * without a null check; "live" turns off looping and the playback controls.
 */
public class VideoActivity extends d_2 {

    private q_2 player;
    private PlayerView playerView;

    private ProgressBar progressBar;

    private FrameLayout adContainer;
    private AdManager adManager;

    private final BroadcastReceiver premiumReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateAdVisibility();
        }
    };

    /**
     * Runs at creation and again on every "premium_state" broadcast. A purchase whose expiry time
     * has passed counts as not purchased.
     */
    private void updateAdVisibility() {
        // Hide the ad while a purchase is active and not expired, load it otherwise
        if (AppDelegate.getPurchase().isPurchased()
                && AppDelegate.getPurchase().getExpiryTime() > System.currentTimeMillis()) {
            adContainer.setVisibility(View.GONE);
        } else {
            adManager.loadAd(adContainer, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        Intent mainIntent = getIntent();
        String type = mainIntent.getStringExtra("type");
        String mediaUrl = mainIntent.getStringExtra("url");

        adContainer = findViewById(R.id.ad_container);
        adManager = new AdManager(this);
        playerView = findViewById(R.id.simplePlayer);
        progressBar = findViewById(R.id.progressBar);

        player = new q_2.b_2(this).f();

        k1_2 mediaItem = k1_2.e(mediaUrl);
        player.D(mediaItem);
        player.f(true);
        if (!type.equals("live")) {
            // repeat mode: one
            player.B(1);
        }
        player.c();

        playerView.setShutterBackgroundColor(Color.TRANSPARENT);
        playerView.setUseController(!type.equals("live"));
        playerView.setPlayer(player);

        player.s(new c2_2.e_2() {

            @Override
            public void J(int playbackState) {
                // state 2: buffering
                progressBar.setVisibility(playbackState == 2 ? View.VISIBLE : View.GONE);
            }

        });

        updateAdVisibility();
        // The same receiver is removed in onDestroy.
        x0.a_2.b(this).c(premiumReceiver, new IntentFilter("premium_state"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        x0.a_2.b(this).e(premiumReceiver);

        // The view drops its player before the player field is cleared.
        playerView.setPlayer(null);
        if (player != null) {
            player.a();
            player = null;
        }
    }
}
