/*
 * Drives MediaActivity through its share, save-one, save-all, live-save and playback jobs under
 * Robolectric, and checks the bytes that land on disk against what the local media server serves.
 * Before each test, a document provider is registered under AUTHORITY; it maps document ids onto
 * files under a fresh temporary docsRoot, so whatever the activity writes through a picked uri can
 * be read back as a plain file. Most tests follow one order: open the activity with extras and
 * items, click a button, answer any dialog with explain or alertButton, answer the started picker
 * with pick, then wait for the completion or failure toast.
 */
package in.callelin.storysaver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.view.View;

import app.sheets.StoryItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8 to 12: share, save one item, save all, save a live stream, play a video. */
public class MediaJobsTest extends AppHarness {

    /**
     * Authority that DocsProvider is registered under; the document and tree uris the tests hand
     * to pickers are built with it, so the activity's writes reach DocsProvider.
     */
    static final String AUTHORITY = "test.docs";
    /**
     * Replaced by a new temporary directory before each test, so files from one test don't show up
     * in the next; it is static because DocsProvider reads it directly.
     */
    static File docsRoot;

    /** Plays the document provider behind the save pickers: document ids are paths under docsRoot. */
    public static class DocsProvider extends ContentProvider {
        /**
         * Treats the document id as a path relative to docsRoot, e.g. id "saved/red.png" gives
         * docsRoot/saved/red.png; this also holds for tree-based document uris, since
         * getDocumentId reads the document part.
         */
        static File fileOf(Uri uri) {
            return new File(docsRoot, DocumentsContract.getDocumentId(uri));
        }

        /**
         * Opens the backing file with the access parsed from the resolver's mode string, so the
         * activity's output stream writes straight into docsRoot.
         */
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode));
        }

        /**
         * Handles only two DocumentsContract calls, and any other method returns an empty bundle.
         * deleteDocument removes the backing file, which the failed-save tests check.
         * createDocument builds a child id from parent id plus display name, e.g. "saved" + "/" +
         * "red.png" gives "saved/red.png", and creates nothing itself.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
            Bundle out = new Bundle();
            if (method.equals("android:deleteDocument")) {
                fileOf(uri).delete();
            } else if (method.equals("android:createDocument")) {
                String id = DocumentsContract.getDocumentId(uri) + "/"
                        + extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
                // The child comes back as a tree-based document uri under the same tree, so the
                // activity can open it through openFile.
                out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, id));
            }
            return out;
        }

        /**
         * Of the provider methods, the tests rely only on openFile and call; these remaining ones
         * are stubs returning null, 0 or true.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void provider() throws Exception {
        // The directory is created before the provider is registered, so any uri under AUTHORITY
        // resolves into this test's directory.
        docsRoot = Files.createTempDirectory("docs").toFile();
        Robolectric.setupContentProvider(DocsProvider.class, AUTHORITY);
    }

    /**
     * Fetches the bytes the local media server serves for a name; saved files are compared against
     * these.
     */
    static byte[] media(String name) throws Exception {
        try (InputStream in = new URL(server.mediaUrl(name)).openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Builds MediaActivity with the user extras and the items as a parcelable list, and runs it
     * through setup. It then waits until rewardedAd is non-null, so flows that use the ad don't
     * race its loading.
     */
    static MediaActivity open(String type, StoryItem... items) {
        Intent intent = new Intent(context(), MediaActivity.class)
                .putExtra("username", "sunny.days").putExtra("avatar", server.mediaUrl("yellow.png"))
                .putExtra("verified", true).putExtra("type", type)
                .putParcelableArrayListExtra("datalist", new ArrayList<>(java.util.Arrays.asList(items)));
        MediaActivity activity = Robolectric.buildActivity(MediaActivity.class, intent).setup().get();
        waitFor("ads", () -> activity.rewardedAd != null);
        return activity;
    }

    /**
     * Image-only story item: empty video string and a fixed timestamp.
     */
    static StoryItem image(String name) {
        return new StoryItem(server.mediaUrl(name), "", "5 minutes ago");
    }

    /**
     * Idles the main looper after the click, so posted work such as showing a dialog runs before
     * the test looks for it.
     */
    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Answers the picker the app started (request code and action checked) with the given uri. */
    static void pick(Activity activity, String action, int code, Uri uri) {
        // Takes and consumes the next activity started for result, so each pick answers one
        // picker; if none was started, the value is null and the assertions fail on it.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        assertEquals(code, started.requestCode);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** The storage explanation's right button, with "don't show again" ticked or not. */
    static void explain(boolean dontShow) {
        android.app.Dialog dialog = latestDialog();
        // Ticking the box before pressing the right button is what lets later saves skip this
        // dialog, as explanationDontShowAgainAndCancelledPicker shows.
        if (dontShow) ((android.widget.CheckBox) dialog.findViewById(R.id.checkBox)).setChecked(true);
        dialog.findViewById(R.id.rightBtn).performClick();
    }

    @Test
    public void shareDownloadsItemAndOffersItInChooser() throws Exception {
        MediaActivity activity = open("story", image("red.png"), image("green.png"));
        click(activity, R.id.repostBtn);
        // One-slot array so the lambda can keep the intent it finds while waiting.
        Intent[] chooser = new Intent[1];
        waitFor("chooser", () -> (chooser[0] = nextStarted(activity)) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared uri's last segment names the file in the app's external files dir. Its bytes
        // must equal red.png, the first item, so the current page is what gets shared.
        File file = new File(activity.getExternalFilesDir(null), shared.getLastPathSegment());
        assertArrayEquals(media("red.png"), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void saveWritesItemIntoPickedDocument() throws Exception {
        MediaActivity activity = open("story", image("red.png"), image("green.png"));
        click(activity, R.id.downloadBtn);
        explain(false);
        // Through DocsProvider, the id "red-copy.png" maps to docsRoot/red-copy.png.
        Uri doc = DocumentsContract.buildDocumentUri(AUTHORITY, "red-copy.png");
        pick(activity, Intent.ACTION_CREATE_DOCUMENT, 43, doc);
        waitForToast(string(R.string.download_completed));
        assertArrayEquals(media("red.png"), Files.readAllBytes(new File(docsRoot, "red-copy.png").toPath()));
    }

    @Test
    public void saveLiveCopiesStreamWithFfmpegAfterRewardedAd() throws Exception {
        MediaActivity activity = open("live", new StoryItem(server.mediaUrl("orange.png"), server.mediaUrl("clip.mp4"), ""));
        click(activity, R.id.downloadBtn);
        ((androidx.appcompat.app.AlertDialog) latestDialog()).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor("storage explanation", () -> latestDialog().findViewById(R.id.rightBtn) != null);
        explain(false);
        Uri doc = DocumentsContract.buildDocumentUri(AUTHORITY, "live.mkv");
        pick(activity, Intent.ACTION_CREATE_DOCUMENT, 43, doc);
        waitForToast(string(R.string.download_completed));
        byte[] saved = Files.readAllBytes(new File(docsRoot, "live.mkv").toPath());
        // A size over 1000 bytes plus the expected leading four bytes show the copy produced real
        // content, not an empty or cut-off file.
        assertTrue(saved.length > 1000);
        assertArrayEquals(new byte[] {0x1A, 0x45, (byte) 0xDF, (byte) 0xA3}, java.util.Arrays.copyOf(saved, 4));
    }

    /** Makes the user premium the app's own way: a held purchase restored and verified by the server. */
    static void becomePremium(Activity activity) throws Exception {
        signIn();
        // Holds a purchased subscription under this product and token, for restorePurchases to
        // find.
        com.android.billingclient.api.BillingClient.holdPurchase("storysaver.month", "tok123",
                com.android.billingclient.api.Purchase.PurchaseState.PURCHASED, true);
        // Set by either callback, so the wait ends on success and error alike; the isPurchased
        // assertion then decides the outcome.
        boolean[] done = new boolean[1];
        in.callelin.storysaver.utils.PurchaseManager billing =
                new in.callelin.storysaver.utils.PurchaseManager(activity, result -> { });
        // The restore is issued inside the startConnection callback, so it runs only after the
        // connection answers.
        billing.startConnection(ok -> billing.restorePurchases(new in.callelin.storysaver.utils.PurchaseManager.PurchaseCallback() {
            @Override public void onResult(boolean purchased) { done[0] = true; }
            @Override public void onError(in.callelin.storysaver.utils.PurchaseManager.PurchaseResult r) { done[0] = true; }
        }));
        waitFor("restore", () -> done[0]);
        assertTrue(AppDelegate.getPurchase().isPurchased());
    }

    /**
     * Clicks a button on the latest AlertDialog and idles the looper, so whatever the click
     * triggers has run.
     */
    static void alertButton(int which) {
        ((androidx.appcompat.app.AlertDialog) latestDialog()).getButton(which).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void saveAllWritesEveryItemIntoPickedFolder() throws Exception {
        MediaActivity activity = open("story", image("red.png"), image("green.png"));
        // Save-all is gated on premium; without it the premium dialog shows instead, as
        // saveAllAndLiveSaveArePremiumOnly checks.
        becomePremium(activity);
        click(activity, R.id.multiBtn);
        alertButton(android.content.DialogInterface.BUTTON_POSITIVE);
        explain(false);
        // The tree's folder must exist before the picker answers, because createDocument only
        // builds ids and openFile writes into this directory.
        new File(docsRoot, "saved").mkdirs();
        // Request code 87 with OPEN_DOCUMENT_TREE is the folder picker for save-all, where single
        // saves use 43 with CREATE_DOCUMENT.
        pick(activity, Intent.ACTION_OPEN_DOCUMENT_TREE, 87, DocumentsContract.buildTreeDocumentUri(AUTHORITY, "saved"));
        waitForToast(string(R.string.download_completed));
        File[] saved = new File(docsRoot, "saved").listFiles();
        // Sorted by path so the order is fixed; the assertions then expect red's bytes first and
        // green's second.
        java.util.Arrays.sort(saved);
        assertEquals(2, saved.length);
        assertArrayEquals(media("red.png"), Files.readAllBytes(saved[0].toPath()));
        assertArrayEquals(media("green.png"), Files.readAllBytes(saved[1].toPath()));
    }

    /** Taps the play button of the given page and starts the VideoActivity it asks for. */
    static VideoActivity play(MediaActivity activity, int page) {
        // Scrolling and idling binds the page's view holder before its play button is looked up;
        // otherwise findViewHolderForAdapterPosition can return null.
        androidx.recyclerview.widget.RecyclerView pages = activity.findViewById(R.id.recyclerView);
        pages.scrollToPosition(page);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        pages.findViewHolderForAdapterPosition(page).itemView.findViewById(R.id.playBtn).performClick();
        // The intent MediaActivity started is launched as a real VideoActivity, carrying whatever
        // extras MediaActivity put on it.
        return Robolectric.buildActivity(VideoActivity.class, nextStarted(activity)).setup().get();
    }

    @Test
    public void playButtonOpensVideoThatLoopsAndShowsBuffering() {
        VideoActivity video = play(open("story", image("red.png"),
                new StoryItem(server.mediaUrl("blue.png"), server.mediaUrl("clip.mp4"), "1 minute ago")), 1);
        com.google.android.exoplayer2.ui.PlayerView view = video.findViewById(R.id.simplePlayer);
        com.google.android.exoplayer2.Player player = view.getPlayer();
        // The player loads item 1's video url, not its image.
        assertEquals(Uri.parse(server.mediaUrl("clip.mp4")), player.getCurrentMediaItem().localConfiguration.uri);
        // A story video loops one item and keeps its controls, unlike the live video checked in
        // liveVideoNeitherLoopsNorShowsControls.
        assertEquals(com.google.android.exoplayer2.Player.REPEAT_MODE_ONE, player.getRepeatMode());
        assertTrue(view.getUseController());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // After idling, buffering may or may not still be under way, so the expected progress bar
        // visibility follows the player's actual state.
        boolean buffering = player.getPlaybackState() == com.google.android.exoplayer2.Player.STATE_BUFFERING;
        assertEquals(buffering ? View.VISIBLE : View.GONE, video.findViewById(R.id.progressBar).getVisibility());
        // stop moves the player to its idle state, which must hide the progress bar.
        player.stop();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.GONE, video.findViewById(R.id.progressBar).getVisibility());
    }

    // ---- rules and error paths the jobs rest on ----

    @Test
    public void explanationDontShowAgainAndCancelledPicker() {
        MediaActivity activity = open("story", image("red.png"), image("green.png"));
        click(activity, R.id.downloadBtn);
        explain(true);
        // With "don't show again" ticked, the picker starts at once, with request code 43 and the
        // item's mime type.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(43, started.requestCode);
        assertEquals("image/png", started.intent.getType());
        // A cancelled picker with null data must give the unable_req toast and write nothing into
        // docsRoot.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(string(R.string.unable_req), toast());
        assertEquals(0, docsRoot.list().length);

        // The explanation dialog is kept so the next click can show that no new one was made and
        // the picker comes straight up.
        android.app.Dialog explanation = latestDialog();
        click(activity, R.id.downloadBtn);
        assertTrue("no second explanation", explanation == latestDialog());
        pick(activity, Intent.ACTION_CREATE_DOCUMENT, 43, DocumentsContract.buildDocumentUri(AUTHORITY, "x.png"));
        waitForToast(string(R.string.download_completed));
    }

    @Test
    @org.robolectric.annotation.Config(sdk = 28)
    public void belowQDeniedPermissionRefusesAndGrantedSavesIntoStorageFolder() throws Exception {
        MediaActivity activity = open("story", image("red.png"), image("green.png"));
        String[] storage = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        click(activity, R.id.downloadBtn);
        // On SDK 28, a save asks for WRITE_EXTERNAL_STORAGE with request code 985 instead of
        // starting a document picker.
        assertEquals(985, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The permission result is fed in by hand; a denial gives unable_req and no save.
        activity.onRequestPermissionsResult(985, storage, new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});
        assertEquals(string(R.string.unable_req), toast());

        click(activity, R.id.downloadBtn);
        // The permission is also granted on the application, so checks made after the result see
        // it as held.
        shadowOf((android.app.Application) context()).grantPermissions(storage);
        activity.onRequestPermissionsResult(985, storage, new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
        waitForToast(string(R.string.download_completed));
        // Below Q, files go to StorySaver+/<username> under external storage; one save leaves
        // exactly one file there.
        File[] saved = new File(android.os.Environment.getExternalStorageDirectory(), "StorySaver+/sunny.days").listFiles();
        assertEquals(1, saved.length);
        assertArrayEquals(media("red.png"), Files.readAllBytes(saved[0].toPath()));
    }

    @Test
    public void failedSaveDeletesAndCancelledLiveCopyKeepsPickedDocument() throws Exception {
        // Binds a free port and closes it at once, leaving a port with nothing listening, so the
        // download fails to connect.
        int closedPort;
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        MediaActivity activity = open("story", new StoryItem("http://127.0.0.1:" + closedPort + "/red.png", "", "now"));
        File target = new File(docsRoot, "red.png");
        // The target exists before the save, so the test can see the failure path delete it
        // through DocsProvider.
        target.createNewFile();
        click(activity, R.id.downloadBtn);
        // Ticking "don't show again" here is why the later saves in this test go straight to their
        // pickers without calling explain.
        explain(true);
        pick(activity, Intent.ACTION_CREATE_DOCUMENT, 43, DocumentsContract.buildDocumentUri(AUTHORITY, "red.png"));
        waitForToast(string(R.string.download_failed));
        assertTrue(!target.exists());

        // Here the name is one the server has no media for: the failure comes from the response,
        // not a refused connection, and must also delete the document.
        MediaActivity missing = open("story", image("gone.png"));
        target.createNewFile();
        // Clears earlier toasts, so the wait can't match the previous case's failure toast.
        ShadowToast.reset();
        click(missing, R.id.downloadBtn);
        pick(missing, Intent.ACTION_CREATE_DOCUMENT, 43, DocumentsContract.buildDocumentUri(AUTHORITY, "red.png"));
        waitForToast(string(R.string.download_failed));
        assertTrue(!target.exists());

        saveLiveCopy(server.mediaUrl("gone.mp4"), false);
        // A socket that listens but never accepts or answers keeps the live copy waiting, so the
        // test can cancel it mid-copy.
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0)) {
            saveLiveCopy("http://127.0.0.1:" + silent.getLocalPort() + "/live", true);
        }
    }

    /** Saves a live stream after a rewarded ad: a failed copy says download_failed and is deleted, a cancelled one says download_completed and is kept. */
    static void saveLiveCopy(String url, boolean cancel) throws Exception {
        MediaActivity live = open("live", new StoryItem(server.mediaUrl("orange.png"), url, ""));
        click(live, R.id.downloadBtn);
        // The negative button on the first alert goes on to the live save; with the explanation
        // already switched off, the picker follows.
        alertButton(android.content.DialogInterface.BUTTON_NEGATIVE);
        // The picker appears only after asynchronous work; peek waits without consuming it,
        // leaving it for pick to take.
        waitFor("picker", () -> shadowOf(live).peekNextStartedActivityForResult() != null);
        File stream = new File(docsRoot, "live.mkv");
        // Pre-created so the final check can tell a deleted document from a kept one.
        stream.createNewFile();
        ShadowToast.reset();
        pick(live, Intent.ACTION_CREATE_DOCUMENT, 43, DocumentsContract.buildDocumentUri(AUTHORITY, "live.mkv"));
        // The cancel button is on the dialog shown once the copy has started.
        if (cancel) latestDialog().findViewById(R.id.cancelBtn).performClick();
        waitForToast(string(cancel ? R.string.download_completed : R.string.download_failed));
        // The file's existence must equal cancel: kept after a cancel, deleted after a failure.
        assertEquals(cancel, stream.exists());
    }

    @Test
    public void saveAllAndLiveSaveArePremiumOnly() throws Exception {
        MediaActivity activity = open("story", image("red.png"), image("green.png"));
        click(activity, R.id.multiBtn);
        alertButton(android.content.DialogInterface.BUTTON_POSITIVE);
        androidx.appcompat.app.AlertDialog premium = (androidx.appcompat.app.AlertDialog) latestDialog();
        // Without premium, save-all shows the premium message with the negative button hidden, and
        // no picker is started.
        assertEquals(string(R.string.dlg_premium_msg), ((android.widget.TextView) premium.findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.GONE, premium.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());

        MediaActivity live = open("live", new StoryItem(server.mediaUrl("orange.png"), server.mediaUrl("clip.mp4"), ""));
        click(live, R.id.downloadBtn);
        premium = (androidx.appcompat.app.AlertDialog) latestDialog();
        // For a live save, the premium dialog keeps its negative button visible; the live-save
        // tests press that button to go on.
        assertEquals(View.VISIBLE, premium.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).getVisibility());

        becomePremium(live);
        click(live, R.id.downloadBtn);
        // Once the user is premium, a live save goes to the storage explanation instead,
        // recognised by its rightBtn.
        assertNotNull("storage explanation, no premium dialog", latestDialog().findViewById(R.id.rightBtn));
    }

    @Test
    public void storyItemSurvivesParcel() {
        android.os.Parcel parcel = android.os.Parcel.obtain();
        parcel.writeTypedList(java.util.Arrays.asList(new StoryItem("i.png", "", "5 minutes ago"), new StoryItem("c.png", "v.mp4", "")));
        // Rewinds before reading; without it, createTypedArrayList would start reading at the end
        // of what was written.
        parcel.setDataPosition(0);
        ArrayList<StoryItem> back = parcel.createTypedArrayList(StoryItem.CREATOR);
        assertEquals("i.png", back.get(0).getImage());
        // An empty video string comes back empty, not null.
        assertEquals("", back.get(0).getVideo());
        assertEquals("5 minutes ago", back.get(0).getTimestamp());
        assertEquals("v.mp4", back.get(1).getVideo());
        parcel.recycle();
    }

    @Test
    public void liveVideoNeitherLoopsNorShowsControls() {
        // Page 0 of a live item: unlike a story video, it doesn't repeat and hides the controls.
        VideoActivity video = play(open("live", new StoryItem(server.mediaUrl("orange.png"), server.mediaUrl("clip.mp4"), "")), 0);
        com.google.android.exoplayer2.ui.PlayerView view = video.findViewById(R.id.simplePlayer);
        assertEquals(com.google.android.exoplayer2.Player.REPEAT_MODE_OFF, view.getPlayer().getRepeatMode());
        assertTrue(!view.getUseController());
    }
}
