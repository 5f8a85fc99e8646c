/*
 * Shows the story items passed in by intent as horizontal, one-per-screen pages under the owner's
 * avatar, name and timestamp, and lets the user share one item, save one item or save all of them.
 * The share and single-save actions read the item at currentPosition, which the scroll listener
 * updates each time paging settles, and hand its URL to a background task that streams it over the
 * shared OkHttp client; live items go instead to an FFmpeg session that copies the stream. Save
 * targets come from StorageHelper callbacks, so activity and permission results must be forwarded
 * to it. A purchase that counts only while its expiry lies in the future decides whether ads load
 * and whether live and batch saving are open, and a local broadcast reruns the ad setup when that
 * state changes.
 */
package in.callelin.storysaver;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.Log;
import com.arthenica.ffmpegkit.LogCallback;
import com.arthenica.ffmpegkit.ReturnCode;
import com.arthenica.ffmpegkit.Statistics;
import com.arthenica.ffmpegkit.StatisticsCallback;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;

import androidx.appcompat.app.AppCompatActivity;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import in.callelin.storysaver.utils.StorageHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import me.relex.circleindicator.CircleIndicator2;

import app.sheets.ActionSheet;
import app.sheets.PromptDialog;
import app.sheets.StoryItem;
import app.sheets.SubscriptionSheet;

import androidx.documentfile.provider.DocumentFile;

import com.bumptech.glide.load.engine.GlideException;

import helpers.AdManager;
import helpers.DialogHelper;

import com.google.android.gms.ads.interstitial.InterstitialAd;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.request.RequestListener;

import com.google.android.gms.ads.rewarded.RewardedAd;

import com.bumptech.glide.request.target.Target;

/**
 * Serves as the click listener for its own five header and action views, and onClick tells them
 * apart by view id.
 */
public class MediaActivity extends AppCompatActivity implements View.OnClickListener {
    private RecyclerView recyclerView;
    private CircleIndicator2 indicator;
    private ImageView avatarImage;
    private TextView nameText;
    private TextView timestampText;
    private ImageButton repostBtn;
    private ImageButton downloadBtn;
    private ImageButton multiBtn;
    private FrameLayout adContainer;
    private MediaAdapter adapter;
    /**
     * Set by the interstitial load callback in loadAds and null after a failed load; passed to
     * AdManager after a non-premium share or single save.
     */
    private InterstitialAd interstitialAd;
    /**
     * Set or cleared the same way by the rewarded load callback; used only when a live save is
     * unlocked by watching an ad.
     */
    RewardedAd rewardedAd;
    private androidx.recyclerview.widget.PagerSnapHelper snapHelper;
    /**
     * Created in onCreate before setupViews, because loadAds runs first inside setupViews and
     * calls it.
     */
    AdManager adManager;

    /**
     * One client shared by all three download tasks; each call runs synchronously on its task's
     * background thread.
     */
    private OkHttpClient httpClient;
    /**
     * Index of the page that last settled. The scroll listener writes it, and the repost and
     * download branches of onClick read it, so it starts at 0 to match the first page shown.
     */
    private int currentPosition = 0;
    private String username;
    private String avatarUrl;
    /**
     * Holds the most recent live recording so that the dialog's cancel button can stop it.
     */
    FFmpegSession ffmpegSession;
    StorageHelper fileHelper;
    /**
     * The same list object is given to MediaAdapter, so adapter positions and indexes into this
     * list always match.
     */
    private ArrayList<StoryItem> mediaList;
    private boolean verified;
    /**
     * Compared against "live" to choose the live label, hide actions and route downloads to
     * FFmpeg; also forwarded to VideoActivity.
     */
    private String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media);
        recyclerView = findViewById(R.id.recyclerView);
        indicator = findViewById(R.id.indicator);
        avatarImage = findViewById(R.id.avatarImage);
        nameText = findViewById(R.id.nameText);
        timestampText = findViewById(R.id.timestampText);
        repostBtn = findViewById(R.id.repostBtn);
        downloadBtn = findViewById(R.id.downloadBtn);
        multiBtn = findViewById(R.id.multiBtn);
        adContainer = findViewById(R.id.ad_container);
        adManager = new AdManager(this);
        // Must run after every findViewById above and after adManager exists, since it shows,
        // hides and loads into those views at once.
        setupViews();
    }
    private void setupViews()
    {
        loadAds();
        Intent i = getIntent();
        username = i.getStringExtra("username");
        avatarUrl = i.getStringExtra("avatar");
        type = i.getStringExtra("type");
        verified = i.getBooleanExtra("verified", false);
        // The size check and the read of item 0 below come right after this, so the caller must
        // put a non-empty list under this key.
        mediaList = i.getParcelableArrayListExtra("datalist");

        // With a single item there is nothing to page through or batch-save, so the batch button
        // and the page dots are hidden.
        if (mediaList.size() == 1) {
            multiBtn.setVisibility(View.GONE);
            indicator.setVisibility(View.GONE);

        }

        Glide.with(this).load(Uri.parse(avatarUrl)).into(avatarImage);

        nameText.setText(String.format("%s", username));

        // Live items show a fixed label instead of a timestamp and drop repost and batch saving;
        // other kinds start with the first item's timestamp.
        if(type.equals("live")) {
            timestampText.setText(getString(R.string.live));
            repostBtn.setVisibility(View.GONE);
            multiBtn.setVisibility(View.GONE);
        } else {
            timestampText.setText(mediaList.get(0).getTimestamp());
        }


        // The verified badge is drawn at the right end of the name; the else branch clears it
        // explicitly rather than relying on the layout default.
        if(verified) {
            nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_verified, 0);
        } else {
            nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        httpClient = new OkHttpClient().newBuilder().build();
        fileHelper = new StorageHelper(this);

        // A PagerSnapHelper on a horizontal LinearLayoutManager makes each fling settle on exactly
        // one full page, so the snapped view is the item the user sees.
        snapHelper = new androidx.recyclerview.widget.PagerSnapHelper();
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setNestedScrollingEnabled(false);
        adapter = new MediaAdapter(mediaList, this);
        recyclerView.setAdapter(adapter);
        snapHelper.attachToRecyclerView(recyclerView);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Only the idle state is handled, so the position and timestamp change once per
                // settled page and not on every scroll frame.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (recyclerView.getLayoutManager() == null) {
                        return;
                    }
                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                    // requireNonNull turns a missing snap view into a NullPointerException here
                    // instead of passing null into getPosition.
                    View centerView = snapHelper.findSnapView(recyclerView.getLayoutManager());
                    currentPosition = layoutManager.getPosition(Objects.requireNonNull(centerView));
                    // Live stories keep the live label on every page; others show the timestamp of
                    // the newly settled item.
                    if(type.equals("live")) {
                        timestampText.setText(getString(R.string.live));
                    } else {
                        timestampText.setText(mediaList.get(currentPosition).getTimestamp());
                    }
                }
            }
        });

        // The indicator uses the same snap helper, so its highlighted dot follows the same page as
        // currentPosition.
        indicator.attachToRecyclerView(recyclerView, snapHelper);
        repostBtn.setOnClickListener(this);
        downloadBtn.setOnClickListener(this);
        multiBtn.setOnClickListener(this);
        avatarImage.setOnClickListener(this);
        nameText.setOnClickListener(this);
        // Paired with the unregistration in onDestroy; the receiver reruns loadAds whenever a
        // premium_state broadcast arrives.
        LocalBroadcastManager.getInstance(this).registerReceiver(premiumReceiver, new IntentFilter("premium_state"));
    }



    @Override
    public void onClick(View v) {
        if(v.getId() == repostBtn.getId()) {
            StoryItem item = mediaList.get(currentPosition);
            // The suffix is an underscore followed by day, month, year, hour, minute, second and
            // millisecond, so two actions at least a millisecond apart give different names for
            // the same user.
            String fileFormat = "_ddMMyyyyHHmmssSSS";
            SimpleDateFormat s = new SimpleDateFormat(fileFormat, Locale.getDefault());
            String f = s.format(Calendar.getInstance().getTime());
            String name = username + f + (item.getVideo().isEmpty() ? ".png" : ".mp4");

            // The share copy goes into the app's own external files directory, which needs no
            // storage picker; ShareDownloadTask later exposes it through FileProvider.
            File outFile = new File(getExternalFilesDir(null).getAbsolutePath(), name);
            // An item with a non-empty video URL is treated as video; otherwise its image URL is
            // downloaded and the file gets the .png extension chosen above.
            String url = item.getVideo().isEmpty() ? item.getImage() : item.getVideo();
            ShareDownloadTask task = new ShareDownloadTask(this, outFile);
            task.execute(url);
        } else if(v.getId() == downloadBtn.getId()) {
            StoryItem item = mediaList.get(currentPosition);
            if (type.equals("live")) {
                // Premium means purchased and not yet expired; this same two-part test is repeated
                // wherever features or ads depend on it.
                if (AppDelegate.getPurchase().isPurchased() &&
                        AppDelegate.getPurchase().getExpiryTime() > System.currentTimeMillis()) {
                    saveLiveVideo(this, item.getVideo());
                } else {
                    DialogHelper.getInstance().showPremiumDialog(this, true, new PromptDialog() {
                        @Override
                        public void onBuyPremium() {
                            SubscriptionSheet.newInstance().show(getSupportFragmentManager(), "shopSheet");
                        }

                        @Override
                        public void onWatchAd() {
                            // Watching a rewarded ad to the end unlocks a single live save of the
                            // current item; a failed ad only shows a toast.
                            adManager.showRewarded(rewardedAd, "YOUR_REWARDED_AD_UNIT_ID", new AdManager.AdRewardCallback() {
                                @Override
                                public void onAdFailed() {
                                    Toast.makeText(MediaActivity.this, MediaActivity.this.getString(R.string.unable_req), Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onAdCompleted() {
                                    saveLiveVideo(MediaActivity.this, item.getVideo());
                                }
                            });

                        }
                    });
                }
                // Returns so that live items never reach the plain HTTP download below, whatever
                // happened in the premium branch.
                return;
            }
            // From here on, type is a local MIME type that shadows the field holding the story
            // kind; the live check above already used the field.
            String type = item.getVideo().isEmpty() ? "image/png" : "video/mp4";

            String fileFormat = "_ddMMyyyyHHmmssSSS";
            SimpleDateFormat s = new SimpleDateFormat(fileFormat, Locale.getDefault());
            String f = s.format(Calendar.getInstance().getTime());
            String name = username + f + (item.getVideo().isEmpty() ? ".png" : ".mp4");

            // Default path inside a per-username folder; saveFile reports the final target through
            // the callback as a Uri, and only that Uri is written to.
            File file = new File(fileHelper.getSubdirPath(username), name);
            String url = item.getVideo().isEmpty() ? item.getImage() : item.getVideo();
            fileHelper.saveFile(type, file, new StorageHelper.UriCallback() {
                @Override
                public void onUriSelected(Uri uri) {
                    // The download starts only once StorageHelper has produced a target Uri, so
                    // cancelling the storage step never starts a request.
                    new DownloadToUriTask(MediaActivity.this, uri).execute(url);
                }
            });
        } else if(v.getId() == multiBtn.getId()) {
            DialogHelper.getInstance().showConfirmDialog(this, getString(R.string.download_all), getString(R.string.download_all_msg),
                    getString(R.string.download), getString(R.string.cancel),
                            false, new ActionSheet() {
                @Override
                public void onPositive() {
                    // Batch saving is premium-only and has no ad option; non-premium users get the
                    // premium dialog below.
                    if(AppDelegate.getPurchase().isPurchased() &&
                            AppDelegate.getPurchase().getExpiryTime() > System.currentTimeMillis()) {
                        // The per-user folder is suggested as the starting point, and the folder
                        // the user confirms comes back as a Uri that DownloadAllTask writes into.
                        File pick = new File(fileHelper.getSubdirPath(username));
                        fileHelper.pickFolder(pick, new StorageHelper.UriCallback() {
                            @Override
                            public void onUriSelected(Uri uri) {
                                new DownloadAllTask(MediaActivity.this, uri).execute();
                            }
                        });
                        return;
                    }
                    // Only onBuyPremium is overridden here, unlike the live path, which also
                    // handles onWatchAd.
                    DialogHelper.getInstance().showPremiumDialog(MediaActivity.this, false, new PromptDialog() {
                        @Override
                        public void onBuyPremium() {
                            SubscriptionSheet.newInstance().show(getSupportFragmentManager(), "shopSheet");
                        }
                    });
                }
            });
        } else if(v.getId() == avatarImage.getId()) {
            // In demo mode without both a user id and a cookie, tapping the avatar or name does
            // nothing.
            if (AppDelegate.isDemoMode() && (AppDelegate.getUserId() == null || AppDelegate.getCookie() == null)) {
                return;
            }

            // The intent is first restricted to a single app package; if that app is missing,
            // ActivityNotFoundException falls back to a plain view of the web profile.
            Uri uri = Uri.parse("http://instagram.com/_u/" + username);
            Intent profileIntent = new Intent(Intent.ACTION_VIEW, uri);
            profileIntent.setPackage("com.instagram.android");
            try {
                startActivity(profileIntent);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://instagram.com/" + username)));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to fileHelper before the superclass, so StorageHelper sees the outcome
        // of the pickers it opened through this activity.
        fileHelper.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results are forwarded the same way, for StorageHelper's own permission
        // requests.
        fileHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults) ;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in setupViews so the receiver is not left attached to a
        // destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(premiumReceiver);
    }

    /**
     * Records a live stream with FFmpeg into a file the user picks. The dialog, the cancel button
     * and ffmpegSession are all set up inside the saveFile callback, so nothing starts until a
     * target Uri exists.
     */
    final void saveLiveVideo(Activity activity, String liveUrl) {
        String fileFormat = "_ddMMyyyyHHmmssSSS";
        SimpleDateFormat s = new SimpleDateFormat(fileFormat, Locale.getDefault());
        String f = s.format(Calendar.getInstance().getTime());
        // Always uses the .mkv container with the matching MIME type below, whatever the source
        // URL looks like.
        String name = username + f + ".mkv";
        File file = new File(fileHelper.getSubdirPath(username), name);
        String type = "video/mkv";
        fileHelper.saveFile(type, file, new StorageHelper.UriCallback() {
            @Override
            public void onUriSelected(Uri uri) {
                Dialog dialog = DialogHelper.getInstance().createDialog(activity, false, R.layout.dialog_download);
                final ProgressBar progressBar = dialog.findViewById(R.id.progressBar5);
                TextView text = dialog.findViewById(R.id.textView12);
                ProgressBar progress = dialog.findViewById(R.id.progressBar6);
                // The percentage bar is hidden and the other progress bar shown, because only a
                // growing byte count is reported below and no total.
                progressBar.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
                final ConstraintLayout overlay = dialog.findViewById(R.id.overlay);
                TextView learnMoreText = dialog.findViewById(R.id.learnMoreText);
                ImageButton cancelBtn = dialog.findViewById(R.id.cancelBtn);
                // The learn-more link is shown only in the live dialog and opens
                // showLiveStreamError.
                learnMoreText.setVisibility(View.VISIBLE);
                learnMoreText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showLiveStreamError();
                    }
                });
                cancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The overlay marks the cancel at once; the dialog itself is dismissed
                        // later by the completion callback, which also treats a cancel as a
                        // finished download.
                        overlay.setVisibility(View.VISIBLE);
                        ffmpegSession.cancel();
                    }
                });
                dialog.show();

                String filePath;
                // From Android Q on, the Uri is turned into FFmpegKit's storage-access parameter
                // for writing; before that, its path is given to FFmpeg as a plain file path.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    filePath = FFmpegKitConfig.getSafParameterForWrite(activity, uri);
                } else {
                    filePath = uri.getPath();
                }
                // Copy the live stream into the chosen file without re-encoding
                String[] command = { "-i", liveUrl, "-c", "copy", filePath };
                // The session runs asynchronously, and its callbacks arrive off the main thread,
                // which is why each one goes through runOnUiThread before touching views.
                ffmpegSession = FFmpegKit.executeWithArgumentsAsync(command, new com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback() {
                    @Override
                    public void apply(FFmpegSession session) {
                        // A cancelled recording counts as completed and its file is kept, so
                        // stopping a live capture leaves whatever was recorded so far.
                        if(ReturnCode.isSuccess(session.getReturnCode()) || ReturnCode.isCancel(session.getReturnCode())) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                    Toast.makeText(activity, getString(R.string.download_completed),
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                    Toast.makeText(activity, getString(R.string.download_failed),
                                            Toast.LENGTH_SHORT).show();
                                    // Only a failed session deletes the target, so no partial file
                                    // remains after an error.
                                    fileHelper.deleteFile(uri);
                                }
                            });
                        }
                    }
                }, new LogCallback() {
                    @Override
                    public void apply(Log log) {

                    }
                }, new StatisticsCallback() {
                    @Override
                    public void apply(Statistics statistics) {
                        // getSize reports bytes written so far, so the text shows growing output
                        // rather than a percentage.
                        long progress = statistics.getSize();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                text.setText(DialogHelper.getInstance().formatProgress(progress));
                            }
                        });

                    }
                });
            }
        });

    }

    /**
     * Non-cancelable alert with a single OK button that shows the live-stream explanation text.
     */
    final void showLiveStreamError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertStyle);
        builder.setTitle(getString(R.string.learn_more));
        builder.setMessage(getString(R.string.live_stream_err));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.ok), null);
        builder.show();
    }

    /**
     * Saves every item of mediaList, in order, into the folder picked by the user. Progress is the
     * item counter only, and one failure ends the whole batch.
     */
    private class DownloadAllTask extends AsyncTask<String, Integer, String> {
        private TextView textView;
        private Dialog dialog;
        private Activity activity;
        private boolean success = false;
        private Uri uri;


        public DownloadAllTask(Activity activity, Uri uri) {
            this.activity = activity;
            this.uri = uri;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                File dir = null;
                DocumentFile documentfile = null;
                OutputStream output;
                // From Q on, the picked Uri is a document tree, and files are created through
                // DocumentFile; earlier, its path is treated as a normal directory.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    documentfile = DocumentFile.fromTreeUri(activity, uri);
                } else {
                    dir = new File(uri.getPath());
                }

                for(int index = 0; index < mediaList.size(); ++index) {
                    // The final copy lets the Runnable capture a 1-based index, so with three
                    // items the first pass shows "[1/3]".
                    final int displayIndex = index + 1;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final String indexText = " [" + displayIndex + "/" + mediaList.size() + "]";
                            textView.setText(getString(R.string.downloading)+indexText);
                        }
                    });
                    StoryItem item = mediaList.get(index);
                    String url = item.getVideo().isEmpty() ? item.getImage() : item.getVideo();
                    String type = item.getVideo().isEmpty() ? "image/png" : "video/mp4";
                    String fileFormat = "_ddMMyyyyHHmmssSSS";
                    SimpleDateFormat s = new SimpleDateFormat(fileFormat, Locale.getDefault());
                    // The name is rebuilt for each item; its millisecond part keeps items apart
                    // unless two are named within the same millisecond.
                    String f = s.format(Calendar.getInstance().getTime());
                    String name = username + f + (item.getVideo().isEmpty() ? ".png" : ".mp4");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // createFile takes the MIME type and display name; the provider may alter
                        // the name, and bytes go to whatever Uri it returns.
                        DocumentFile file = documentfile.createFile(type, name);
                        output = activity.getContentResolver().openOutputStream(file.getUri());
                    } else {
                        File file = new File(dir, name);
                        // The file is created first so that the content resolver can open a stream
                        // on its file Uri.
                        file.createNewFile();
                        output = activity.getContentResolver().openOutputStream(Uri.fromFile(file));
                    }
                    Request request = new Request.Builder()
                            .url(url)
                            .get()
                            .build();

                    Response response = httpClient
                            .newCall(request)
                            .execute();
                    // An error status (such as not found) fails the batch instead of saving its
                    // page as media.
                    if (!response.isSuccessful()) {
                        response.close();
                        throw new IOException("HTTP " + response.code());
                    }

                    InputStream input = Objects
                            .requireNonNull(response.body())
                            .byteStream();
                    InputStream buffer = new BufferedInputStream(input);

                    byte[] b = new byte[8*1024];

                    // Output is flushed after each stretch of more than 1 MiB. With full 8 KiB
                    // reads, 128 reads make exactly 1,048,576 bytes, which is not over the limit,
                    // so the flush comes after the 129th read at 1,056,768 bytes.
                    int read, unflushedIO = 0;
                    while ((read = buffer.read(b)) > -1) {
                        output.write(b, 0, read);
                        unflushedIO += read;
                        if(unflushedIO > 1024*1024) {
                            output.flush();
                            unflushedIO = 0;
                        }
                    }
                    // Each item's streams are closed before the next item starts, so only one
                    // response and one output are open at a time.
                    input.close();
                    buffer.close();
                    output.flush();
                    output.close();
                }
                // Reached only after every item is saved; any exception skips all remaining items
                // and leaves success false.
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
                success = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // onPostExecute runs on the main thread, so dismissing the dialog and showing toasts
            // here is allowed.
            dialog.dismiss();
            if(success) {
                Toast.makeText(activity, getString(R.string.download_completed),
                        Toast.LENGTH_SHORT).show();
            } else {
                // On failure, the folder Uri from pickFolder, not an item file, is what goes to
                // deleteFile.
                fileHelper.deleteFile(uri);
                Toast.makeText(activity, getString(R.string.download_failed),
                        Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the main thread before doInBackground, so textView is set
            // before the loop posts its first counter update.
            dialog = DialogHelper.getInstance().createProgressDialog(activity, getString(R.string.downloading));
            textView = dialog.findViewById(R.id.textView);
            dialog.show();
        }
    }

    /**
     * Streams one URL into the Uri chosen through saveFile and shows a percentage. Cancelling from
     * the dialog routes the end through onCancelled instead of onPostExecute.
     */
    private class DownloadToUriTask extends AsyncTask<String, Integer, String> {
        private TextView textView;
        private Dialog dialog;
        private ProgressBar progressBar;
        private Activity activity;
        private boolean success = false;
        private Uri uri;
        public DownloadToUriTask(Activity activity, Uri uri) {
            this.activity = activity;
            this.uri = uri;
        }

        @Override
        protected String doInBackground(String... sUrl) {
            try {
                Request request = new Request.Builder()
                        .url(sUrl[0])
                        .get()
                        .build();

                Response response = httpClient
                        .newCall(request)
                        .execute();
                // An error status (such as not found) fails the download instead of saving its
                // page as media.
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("HTTP " + response.code());
                }
                InputStream input = Objects
                        .requireNonNull(response.body())
                        .byteStream();
                InputStream buffer = new BufferedInputStream(input);
                // The Uri is opened in write mode, and the raw descriptor is wrapped in a
                // FileOutputStream so that bytes go straight to the target.
                ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(uri , "w");
                FileOutputStream output = new FileOutputStream(descriptor.getFileDescriptor());
                // contentLength is -1 when the server sends no length, which the check below
                // handles.
                long total = Objects
                        .requireNonNull(response.body())
                        .contentLength();
                long count = 0;
                byte[] data = new byte[1024];
                int numRead;
                while ((numRead = buffer.read(data)) != -1) {
                    count += numRead;
                    // The percentage is computed in long before the cast, so count * 100 cannot
                    // overflow int on large files. For example, 512,000 of 2,048,000 bytes gives
                    // 25. Without a known length (-1) no percentage is shown.
                    if (total > 0) {
                        publishProgress((int) (count * 100 / total));
                    }
                    output.write(data, 0, numRead);
                }
                input.close();
                buffer.close();
                output.flush();
                output.close();
                descriptor.close();
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
                success = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dialog.dismiss();
            if(success) {
                // Premium users get the toast at once; others see an interstitial first, and the
                // same toast follows whether the ad ran or failed.
                if (AppDelegate.getPurchase().isPurchased() &&
                        AppDelegate.getPurchase().getExpiryTime() > System.currentTimeMillis()) {
                    Toast.makeText(activity, getString(R.string.download_completed),
                            Toast.LENGTH_SHORT).show();
                } else {
                    adManager.showInterstitial(interstitialAd, "YOUR_INTERSTITIAL_AD_UNIT_ID", new AdManager.AdRewardCallback() {
                        @Override
                        public void onAdFailed() {
                            Toast.makeText(activity, getString(R.string.download_completed),
                                    Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onAdCompleted() {
                            Toast.makeText(activity, getString(R.string.download_completed),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } else {
                fileHelper.deleteFile(uri);
                Toast.makeText(activity, getString(R.string.download_failed),
                        Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // Values from publishProgress arrive here on the main thread, and each one drives both
            // the bar and the percentage text.
            progressBar.setProgress(progress[0]);
            textView.setText(getString(R.string.downloading) + " " + progress[0] + "%");
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            // The same dialog layout as the live save, but here the determinate bar is left as is,
            // since a percentage is known.
            dialog = DialogHelper.getInstance().createDialog(activity, false, R.layout.dialog_download);
            progressBar = dialog.findViewById(R.id.progressBar5);
            textView = dialog.findViewById(R.id.textView12);
            final ConstraintLayout overlay = dialog.findViewById(R.id.overlay);

            ImageButton cancelBtn = dialog.findViewById(R.id.cancelBtn);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    overlay.setVisibility(View.VISIBLE);
                    // cancel(true) may interrupt the blocking read, and after it AsyncTask calls
                    // onCancelled rather than onPostExecute, so clearing success here is an extra
                    // guard.
                    success = false;
                    cancel(true);
                }

            });
            dialog.show();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A cancelled download deletes its partly written target before the dialog closes.
            fileHelper.deleteFile(uri);
            dialog.dismiss();
        }
    }

    /**
     * Downloads one URL into a file in app storage and then opens a share chooser for it through
     * FileProvider, with an interstitial first for non-premium users.
     */
    private class ShareDownloadTask extends AsyncTask<String, Integer, String> {
        private TextView textView;
        private Dialog dialog;
        private Activity activity;
        private File file;
        private boolean success = false;

        public ShareDownloadTask(Activity activity, File file) {
            this.activity = activity;
            this.file = file;
        }

        @Override
        protected String doInBackground(String... sUrl) {
            try {
                Request request = new Request.Builder()
                        .url(sUrl[0])
                        .get()
                        .build();

                Response response = httpClient
                        .newCall(request)
                        .execute();
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("HTTP " + response.code());
                }

                InputStream input = Objects
                        .requireNonNull(response.body())
                        .byteStream();

                InputStream buffer = new BufferedInputStream(input);

                // The target is a plain File, so it is opened through its file Uri in write mode,
                // like the Uri in DownloadToUriTask.
                ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(Uri.fromFile(file), "w");
                FileOutputStream output = new FileOutputStream(descriptor.getFileDescriptor());
                long total = Objects
                        .requireNonNull(response.body())
                        .contentLength();

                long count = 0;
                byte[] data = new byte[1024];
                int numRead;

                while ((numRead = buffer.read(data)) != -1) {
                    count += numRead;
                    if (total > 0) {
                        // For example, 1,024 bytes read of 3,000 gives 102,400 / 3,000, which
                        // truncates to 34.
                        publishProgress((int) (count * 100 / total));
                    }
                    output.write(data, 0, numRead);
                }

                input.close();
                buffer.close();
                output.flush();
                output.close();
                descriptor.close();
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
                success = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dialog.dismiss();

            if(success) {
                // The MIME type is taken back from the extension picked in onClick: names
                // containing .png are shared as images and all others as mp4 video.
                String mime = file.getName().contains(".png") ? "image/png" : "video/mp4";
                // The authority string must match the FileProvider declared for this app, or
                // getUriForFile throws.
                Uri uri = FileProvider.getUriForFile(activity, "in.callelin.storysaver.provider", file);
                final Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setType(mime);
                final Intent chooser = Intent.createChooser(intent, getString(R.string.share));
                // Read and write access to the content Uri is granted to every package found for
                // the chooser, so the chosen app can open the file.
                List<ResolveInfo> resInfoList =
                        getPackageManager().queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY);

                for(ResolveInfo resolveInfo: resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }

                // The chooser starts either way; for non-premium users it waits until the
                // interstitial completes or fails.
                if (AppDelegate.getPurchase().isPurchased() &&
                        AppDelegate.getPurchase().getExpiryTime() > System.currentTimeMillis()) {
                    startActivity(chooser);
                } else {
                    adManager.showInterstitial(interstitialAd, "YOUR_INTERSTITIAL_AD_UNIT_ID", new AdManager.AdRewardCallback() {
                        @Override
                        public void onAdFailed() {
                            startActivity(chooser);
                        }

                        @Override
                        public void onAdCompleted() {
                            startActivity(chooser);
                        }
                    });
                }
            } else {
                // A failed share deletes the partial local file, since nothing else points to it.
                file.delete();
                Toast.makeText(activity, getString(R.string.download_failed),
                        Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // Shows the loading label with the percentage; with an unknown length no update is
            // sent, so the label stays as set in onPreExecute.
            textView.setText(getString(R.string.loading) + " " + progress[0] + "%");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = DialogHelper.getInstance().createProgressDialog(activity, getString(R.string.loading));
            textView = dialog.findViewById(R.id.textView);
            dialog.show();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Unlike DownloadToUriTask, cancelling here only closes the dialog and leaves the file
            // in place.
            dialog.dismiss();
        }

    }

    /**
     * Binds each story item to a full-page thumbnail, with a play button only for items that have
     * a video.
     */
    public class MediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final ArrayList<StoryItem> items;
        private final Activity activity;

        public MediaAdapter(ArrayList<StoryItem> items, Activity activity) {
            this.items = items;
            this.activity = activity;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Returning the position makes every position its own view type, so a holder is only
            // reused for the same position and never shows another item's leftover state.
            return position;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
            MediaViewHolder viewHolder = (MediaViewHolder) holder;
            StoryItem item = items.get(i);
            // Visibility is set in both branches because holders can be bound again.
            if (item.getVideo().isEmpty()) {
                viewHolder.playButton.setVisibility(View.GONE);
            } else {
                viewHolder.playButton.setVisibility(View.VISIBLE);
            }
            // The spinner shows until Glide reports success or failure; both listener methods hide
            // it.
            viewHolder.progressBar.setVisibility(View.VISIBLE);
            Glide.with(activity)
                    .load(item.getImage())
                    .override(Integer.MIN_VALUE, Integer.MIN_VALUE)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            viewHolder.progressBar.setVisibility(View.GONE);
                            // Returning false lets Glide carry on with its normal handling of the
                            // result.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            viewHolder.progressBar.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(viewHolder.thumbnail);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Inflated with attachToRoot false, which RecyclerView requires because it attaches
            // item views itself.
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_media, viewGroup, false);
            return new MediaViewHolder(view);
        }

        private class MediaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private final ImageButton playButton;
            private final ImageView thumbnail;
            private final ProgressBar progressBar;

            MediaViewHolder(View itemView) {
                super(itemView);
                playButton = itemView.findViewById(R.id.playBtn);
                thumbnail = itemView.findViewById(R.id.imageView);
                progressBar = itemView.findViewById(R.id.progressBar);
                // Only the play button is clickable; tapping the thumbnail does nothing.
                playButton.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // The holder's current adapter position is read at click time, so the item matches
                // what is bound now.
                int i = getAdapterPosition();
                StoryItem item = items.get(i);
                // Image items have nothing to play, so the click is ignored when the video URL is
                // empty.
                if (item.getVideo().isEmpty()) return;
                Intent vIntent = new Intent(activity, VideoActivity.class);
                vIntent.putExtra("url", item.getVideo());
                // The story kind comes from the activity's field, so VideoActivity can treat live
                // and recorded video differently.
                vIntent.putExtra("type", MediaActivity.this.type);
                activity.startActivity(vIntent);
            }
        }
    }
    /**
     * Loads the banner, interstitial and rewarded ads for non-premium users; premium users get a
     * hidden ad container and no loads. It runs at setup and again on each premium_state
     * broadcast.
     */
    private void loadAds() {
        if(AppDelegate.getPurchase().isPurchased() &&
                AppDelegate.getPurchase().getExpiryTime() > System.currentTimeMillis()) {
            adContainer.setVisibility(View.GONE);
            return ;
        }
        // The banner goes into adContainer, while the interstitial and rewarded ads are only kept
        // in fields until an action shows them.
        adManager.loadBanner(adContainer, "YOUR_BANNER_AD_UNIT_ID");

        adManager.loadInterstitial("YOUR_INTERSTITIAL_AD_UNIT_ID",
                new AdManager.AdLoadCallback() {
            @Override
            public void onAdFailedToLoad() {
                // A failed load clears the field, so a later show gets null rather than an old ad.
                interstitialAd = null;
            }

            @Override
            public void onAdLoaded(InterstitialAd ad) {
                interstitialAd = ad;
            }
        });
        adManager.loadRewarded("YOUR_REWARDED_AD_UNIT_ID", new AdManager.AdLoadListener() {
                @Override
                public void onAdFailedToLoad() {
                    rewardedAd = null;
                }

                @Override
                public void onAdLoaded(RewardedAd ad) {
                    rewardedAd = ad;

                }
        });
    }


    /**
     * Built as a field so that the same instance is registered in setupViews and unregistered in
     * onDestroy.
     */
    private final BroadcastReceiver premiumReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadAds();
        }
    };
}
