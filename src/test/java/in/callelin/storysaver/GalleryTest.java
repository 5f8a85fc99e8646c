package in.callelin.storysaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.sheets.FolderSheet;
import app.sheets.GallerySheet;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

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

    @Test
    public void galleryRowShowsFoldersThenFilesThenPreview() throws Exception {
        shadowOf((Application) context()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        saved("sunny.days/a.png");
        File clip = saved("sunny.days/b.mp4");
        signIn();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView nav = home.findViewById(R.id.navRecycler);
        View row = withText(nav, string(R.string.gallery));
        ((View) row.getParent()).performClick();

        View folders = sheetRoot(home, "folderSheet");
        waitFor("folders", () -> grid(folders).getChildCount() == 1);
        RecyclerView folderGrid = grid(folders);
        assertEquals("sunny.days (2)", ((TextView) folderGrid.getChildAt(0).findViewById(R.id.textView)).getText().toString());
        folderGrid.getChildAt(0).findViewById(R.id.imageView).performClick();

        RecyclerView files = grid(sheetRoot(home, "gallerySheet"));
        assertEquals(2, files.getAdapter().getItemCount());
        int video = -1;
        for (int i = 0; i < 2; i++) {
            boolean mp4 = files.getChildAt(i).findViewById(R.id.playBtn).getVisibility() == View.VISIBLE;
            if (mp4) video = i;
        }
        files.getChildAt(video).findViewById(R.id.imageView).performClick();

        RecyclerView pages = grid(sheetRoot(home, "previewSheet"));
        pages.scrollToPosition(video);
        grid(pages.getRootView());
        View page = pages.findViewHolderForAdapterPosition(video).itemView;
        page.findViewById(R.id.playBtn).performClick();
        Intent play = nextStarted(home);
        while (play != null && !VideoActivity.class.getName().equals(play.getComponent().getClassName())) play = nextStarted(home);
        assertEquals(Uri.fromFile(clip).toString(), play.getStringExtra("url"));
    }
}
