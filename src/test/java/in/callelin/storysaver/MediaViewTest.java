/*
 * Opens the media viewer from a tapped cell on the home tray and checks its header: name, verified
 * mark, per-page timestamp and page indicator. Scrolling the pager to page 2 must update the
 * timestamp to that item's. The avatar tap is checked twice. With only a browser resolving the
 * profile link, it must start the web uri with no package set. Once the Instagram package
 * resolves, it must start the app-specific uri pinned to that package.
 */
package in.callelin.storysaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.sheets.StoryItem;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** Job 7: the media viewer opened from a story in the tray. */
@Config(qualifiers = "w411dp-h891dp")
public class MediaViewTest extends AppHarness {

    @Test
    public void pagesTimeNameAndAvatarTap() throws Exception {
        signIn();
        // The viewer is built from the intent the tapped cell starts, so items here is the same
        // list the viewer shows.
        HomeActivity home = HomeTest.loadedHome(4);
        HomeTest.tapCell(home, "sunny.days");
        Intent open = HomeTest.waitStarted(home);
        ArrayList<StoryItem> items = open.getParcelableArrayListExtra("datalist");
        MediaActivity viewer = Robolectric.buildActivity(MediaActivity.class, open).setup().get();

        TextView name = viewer.findViewById(R.id.nameText);
        TextView time = viewer.findViewById(R.id.timestampText);
        assertEquals("sunny.days", name.getText().toString());
        // Index 2 is the end compound drawable, where the verified mark would sit; null means none
        // is shown.
        assertNull("not verified", name.getCompoundDrawables()[2]);
        assertEquals(items.get(0).getTimestamp(), time.getText().toString());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.indicator).getVisibility());

        RecyclerView pages = viewer.findViewById(R.id.recyclerView);
        pages.smoothScrollToPosition(2);
        // Idling two seconds of main-looper time lets the smooth scroll finish and the page change
        // reach the timestamp.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(items.get(2).getTimestamp(), time.getText().toString());

        // no Instagram app: the profile opens on the web
        shadowOf((Application) context()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/sunny.days"));
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(web, resolver("browser"));
        viewer.findViewById(R.id.avatarImage).performClick();
        Intent started = nextStarted(viewer);
        assertEquals(web.getData(), started.getData());
        assertNull(started.getPackage());

        // Once this app intent also resolves, the tap must choose the _u uri with its package set
        // instead of the web one.
        Intent app = new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/_u/sunny.days"))
                .setPackage("com.instagram.android");
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(app, resolver("com.instagram.android"));
        viewer.findViewById(R.id.avatarImage).performClick();
        started = nextStarted(viewer);
        assertEquals(app.getData(), started.getData());
        assertEquals("com.instagram.android", started.getPackage());
    }

    /**
     * Minimal ResolveInfo naming a package and an activity, enough for the package manager to
     * report the intent as resolvable.
     */
    static ResolveInfo resolver(String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        return info;
    }
}
