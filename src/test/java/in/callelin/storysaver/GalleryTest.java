package in.callelin.storysaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.sheets.GallerySheet;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** Job 18: the gallery of saved files (folders below Android 10, a folder's files, a preview). */
@Config(sdk = 28)
public class GalleryTest extends AppHarness {

    static File saved(String path) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "StorySaver+/" + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        return file;
    }

    static View sheetRoot(FragmentActivity activity, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, sheet);
        return sheet.getView();
    }

    static RecyclerView grid(View root) {
        RecyclerView grid = root.findViewById(R.id.recyclerView);
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 2000);
        return grid;
    }

    /** Opens the drawer's gallery row of HomeActivity and returns the folder sheet's view. */
    static View openGallery(HomeActivity home) {
        View row = withText(home.findViewById(R.id.navRecycler), string(R.string.gallery));
        ((View) row.getParent()).performClick();
        return sheetRoot(home, "folderSheet");
    }

    static HomeActivity home() throws Exception {
        shadowOf((Application) context()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        signIn();
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    @Test
    public void galleryRowShowsFoldersThenFilesThenPreview() throws Exception {
        saved("sunny.days/a.png");
        File clip = saved("sunny.days/b.mp4");
        HomeActivity home = home();
        View folders = openGallery(home);
        waitFor("folders", () -> grid(folders).getChildCount() == 1);
        RecyclerView folderGrid = grid(folders);
        assertEquals("sunny.days (2)", ((TextView) folderGrid.getChildAt(0).findViewById(R.id.textView)).getText().toString());
        folderGrid.getChildAt(0).findViewById(R.id.imageView).performClick();

        RecyclerView files = grid(sheetRoot(home, "gallerySheet"));
        assertEquals(2, files.getAdapter().getItemCount());
        int video = files.getChildAt(0).findViewById(R.id.playBtn).getVisibility() == View.VISIBLE ? 0 : 1;
        files.getChildAt(video).findViewById(R.id.imageView).performClick();

        RecyclerView pages = grid(sheetRoot(home, "previewSheet"));
        pages.findViewHolderForAdapterPosition(video).itemView.findViewById(R.id.playBtn).performClick();
        Intent play = nextStarted(home);
        while (!VideoActivity.class.getName().equals(play.getComponent().getClassName())) play = nextStarted(home);
        assertEquals(Uri.fromFile(clip).toString(), play.getStringExtra("url"));
    }

    @Test
    public void foldersSkipEmptyAndTempFoldersAndFilesKeepOnlyMedia() throws Exception {
        saved("keep/a.jpg");
        saved("keep/b.txt");
        saved("keep/c.png");
        saved("cache.temp/x.png");
        saved("loose.png");
        new File(Environment.getExternalStorageDirectory(), "StorySaver+/empty").mkdirs();
        HomeActivity home = home();
        View folders = openGallery(home);
        waitFor("folders", () -> grid(folders).getChildCount() > 0);
        assertEquals(1, grid(folders).getAdapter().getItemCount());
        assertEquals("keep (3)", ((TextView) grid(folders).getChildAt(0).findViewById(R.id.textView)).getText().toString());
        ArrayList<File> media = GallerySheet.newInstance().loadFiles(saved("keep/d.mp4").getParent());
        assertEquals(3, media.size());
        assertTrue(media.stream().noneMatch(f -> f.getName().endsWith(".txt")));
        assertEquals(0, GallerySheet.newInstance().loadFiles(new File(media.get(0).getParent(), "missing").getPath()).size());
    }

    @Test
    public void folderSheetClosedBeforeItsScanEndsDoesNotCrash() throws Exception {
        HomeActivity home = home();
        CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        openGallery(home);
        ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("folderSheet")).dismiss();
        home.getSupportFragmentManager().executePendingTransactions();
        hold.countDown();
        TextView error = openGallery(home).findViewById(R.id.errText);
        waitFor("the second scan", () -> string(R.string.nothing_more_found).equals(error.getText().toString()));
    }

    @Test
    @Config(sdk = 35)
    public void fromAndroid10TheGallerySaysStorageChanged() throws Exception {
        View folders = openGallery(home());
        assertEquals(string(R.string.gallery_storage_change), ((TextView) folders.findViewById(R.id.errText)).getText().toString());
    }
}
