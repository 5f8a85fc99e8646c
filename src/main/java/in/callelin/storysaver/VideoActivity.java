/*
 * Plays the media at the "url" extra in a single ExoPlayer that loops and shows controls unless
 * the "type" extra is "live". A spinner is shown only while the player is buffering. A banner ad
 * is hidden or loaded from the purchase state, checked once at creation and again on each local
 * "premium_state" broadcast. onDestroy unregisters that receiver, detaches the view and releases
 * the player.
 */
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

import helpers.AdManager;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ExoPlayer;

public class VideoActivity extends AppCompatActivity {

    private ExoPlayer player;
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
     * The expiry must be strictly later than now, so an expiry equal to the current time loads the
     * banner.
     */
    private void updateAdVisibility() {
        // Hide the ad while a purchase is active and not expired, load it otherwise
        if (AppDelegate.getPurchase().isPurchased()
                && AppDelegate.getPurchase().getExpiryTime() > System.currentTimeMillis()) {
            adContainer.setVisibility(View.GONE);
        } else {
            adManager.loadBanner(adContainer, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        Intent mainIntent = getIntent();
        // Callers must supply "type", because type.equals throws on a missing extra.
        String type = mainIntent.getStringExtra("type");
        String mediaUrl = mainIntent.getStringExtra("url");

        adContainer = findViewById(R.id.ad_container);
        adManager = new AdManager(this);
        playerView = findViewById(R.id.simplePlayer);
        progressBar = findViewById(R.id.progressBar);

        player = new ExoPlayer.Builder(this).build();

        MediaItem mediaItem = MediaItem.fromUri(mediaUrl);
        player.setMediaItem(mediaItem);
        player.setPlayWhenReady(true);
        if (!type.equals("live")) {
            // A non-live item restarts from the beginning each time it ends.
            player.setRepeatMode(Player.REPEAT_MODE_ONE);
        }
        player.prepare();

        playerView.setShutterBackgroundColor(Color.TRANSPARENT);
        // Live playback hides the controller, so it cannot be paused or sought.
        playerView.setUseController(!type.equals("live"));
        playerView.setPlayer(player);

        player.addListener(new Player.Listener() {

            @Override
            public void onPlaybackStateChanged(int playbackState) {
                // The spinner is hidden in the idle, ready and ended states.
                progressBar.setVisibility(playbackState == Player.STATE_BUFFERING ? View.VISIBLE : View.GONE);
            }

        });

        updateAdVisibility();
        // The receiver is registered after the first check, so it reacts only to later state
        // changes.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(premiumReceiver, new IntentFilter("premium_state"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(premiumReceiver);

        // The view is detached before the player it shows is released.
        playerView.setPlayer(null);
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
