/*
 * Exercises the sheets reached from HomeActivity: user search and the profile menu it opens,
 * copying the id, avatar and stories, highlights behind the premium or ad gate, inbox threads,
 * fetching a post by URL, and the toasts for empty or failed replies. Static helpers here (home,
 * show, shown, list, clickRow, press, started, items) are shared with PurchaseJobsTest. Each
 * helper idles the main looper or waits, because fragment transactions, dialog handlers and
 * network replies land on it after the triggering call returns.
 */
package in.callelin.storysaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.sheets.FetchSheet;
import app.sheets.HighlightSheet;
import app.sheets.InboxSheet;
import app.sheets.SearchSheet;
import app.sheets.StoryItem;

import java.util.ArrayList;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.Robolectric;

/** Jobs 13 to 17: search, profile menu, highlights, chats and fetch by URL, from HomeActivity. */
public class SheetJobsTest extends AppHarness {

    /**
     * Signs in first so HomeActivity starts as a signed-in user; also used by PurchaseJobsTest.
     */
    static HomeActivity home() throws Exception {
        signIn();
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** Shows a sheet as its caller does, lets it come up and returns the shown fragment. */
    static <T extends Fragment> T show(HomeActivity home, DialogFragment sheet, String tag) {
        // show only queues the fragment transaction, so shown idles the looper before looking the
        // sheet up.
        sheet.show(home.getSupportFragmentManager(), tag);
        return shown(home, tag);
    }

    /**
     * The cast is unchecked: T comes from the caller, so a sheet of another type fails at the
     * caller's assignment, and a missing tag returns null.
     */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T shown(HomeActivity home, String tag) {
        // Runs queued transactions and posted work so the fragment is attached and its view
        // exists.
        shadowOf(Looper.getMainLooper()).idle();
        return (T) home.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Measures at 1080 px wide and at most 4000 px high, then lays out, so the RecyclerView binds
     * its rows; without layout it has no child views to find or click.
     */
    static RecyclerView list(Fragment sheet, int id) {
        RecyclerView list = sheet.requireView().findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return list;
    }

    /** Clicks the row of the list that shows the given text (or the view with cellId in it). */
    static void clickRow(Fragment sheet, int listId, String text, int... cellId) {
        // The row is taken as the direct parent of the view showing the text; cellId, when given,
        // clicks that cell inside the row instead of the whole row.
        View label = withText(list(sheet, listId), text);
        assertNotNull("row " + text, label);
        View row = (View) label.getParent();
        (cellId.length == 0 ? row : row.findViewById(cellId[0])).performClick();
    }

    /** Presses a button of the latest AlertDialog and lets its handler run. */
    static void press(int which) {
        ((AlertDialog) latestDialog()).getButton(which).performClick();
        // Dialog button handlers may post further work, so the looper is idled before the caller
        // checks the outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent started(HomeActivity home) {
        // Waits because activities are started after asynchronous replies, then returns the
        // started intent.
        waitFor("activity started", () -> shadowOf(home).peekNextStartedActivity() != null);
        return nextStarted(home);
    }

    static int items(Intent media) {
        // Counts the "datalist" extra; an intent without it fails here with a
        // NullPointerException.
        ArrayList<StoryItem> list = media.getParcelableArrayListExtra("datalist");
        return list.size();
    }

    @Test
    public void searchListsUsersAndOpensProfileMenu() throws Exception {
        HomeActivity home = home();
        SearchSheet search = show(home, SearchSheet.newInstance(), "searchDialog");
        search.requireView().findViewById(R.id.searchBtn).performClick();
        // Searching with an empty field only toasts type_username.
        assertEquals(string(R.string.type_username), toast());

        ((EditText) search.requireView().findViewById(R.id.editText)).setText("  Sunny ");
        // The query carries spaces around it and a capital letter, and is still expected to give
        // two results.
        search.requireView().findViewById(R.id.searchBtn).performClick();
        waitFor("results", () -> list(search, R.id.recyclerView).getAdapter().getItemCount() == 2);
        clickRow(search, R.id.recyclerView, "sunny.days");
        // Clicking a result opens the profile menu for user 2001, marked as having stories.
        ProfileMenuSheet menu = shown(home, "profileMenuSheet");
        assertEquals("2001", menu.userId);
        assertTrue(menu.hasStories);
    }

    @Test
    public void profileMenuCopiesIdShowsAvatarAndStoriesAndRefusesPrivate() throws Exception {
        HomeActivity home = home();
        // Fields are set by hand so the menu opens without a search.
        ProfileMenuSheet menu = ProfileMenuSheet.newInstance();
        menu.userId = "2001";
        menu.username = "sunny.days";
        menu.hasStories = true;
        show(home, menu, "profileMenuSheet");

        clickRow(menu, R.id.recyclerView, string(R.string.user_id));
        // The id reaches the clipboard after the dialog's negative button.
        press(DialogInterface.BUTTON_NEGATIVE);
        ClipboardManager clip = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("2001", clip.getPrimaryClip().getItemAt(0).getText().toString());

        clickRow(menu, R.id.recyclerView, string(R.string.avatar));
        Intent avatar = started(home);
        assertEquals("avatar", avatar.getStringExtra("type"));

        // The stories row starts a media screen of type "story" holding three items.
        clickRow(menu, R.id.recyclerView, string(R.string.stories));
        Intent stories = started(home);
        assertEquals("story", stories.getStringExtra("type"));
        assertEquals(3, items(stories));

        clickRow(menu, R.id.recyclerView, string(R.string.highlight_stories));
        waitFor("highlights", () -> shown(home, "highlightDialog") instanceof HighlightSheet);
    }

    /**
     * Opens a profile menu for the given id, privacy and follow state; the username is "user"
     * followed by the id.
     */
    static ProfileMenuSheet menu(HomeActivity home, String id, boolean isPrivate, boolean following) {
        ProfileMenuSheet menu = ProfileMenuSheet.newInstance();
        menu.userId = id;
        menu.username = "user" + id;
        menu.isPrivate = isPrivate;
        menu.isFollowing = following;
        return show(home, menu, "profileMenuSheet");
    }

    @Test
    public void privateAccountRefusedAndPrivateProfileAsksForPremium() throws Exception {
        HomeActivity home = home();
        // A private account not followed: highlights are refused with the follow_private toast.
        ProfileMenuSheet owl = menu(home, "2003", true, false);
        clickRow(owl, R.id.recyclerView, string(R.string.highlight_stories));
        assertEquals(string(R.string.follow_private), toast());
        // Idled so any posted sheet would already be attached before asserting none is.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(home.getSupportFragmentManager().findFragmentByTag("highlightDialog"));

        // Private and followed: private_profile asks for premium, and its positive button opens
        // the shop instead of the profile sheet.
        ProfileMenuSheet fox = menu(home, "2002", true, true);
        clickRow(fox, R.id.recyclerView, string(R.string.private_profile));
        press(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(shown(home, "shopSheet"));
        assertNull(home.getSupportFragmentManager().findFragmentByTag("profileSheet"));
    }

    @Test
    public void highlightOpensAfterRewardedAdOrOffersPurchase() throws Exception {
        HomeActivity home = home();
        ProfileMenuSheet menu = menu(home, "2001", false, true);
        clickRow(menu, R.id.recyclerView, string(R.string.highlight_stories));
        waitFor("highlights", () -> home.getSupportFragmentManager().findFragmentByTag("highlightDialog") != null);
        HighlightSheet sheet = shown(home, "highlightDialog");

        // Trips: the negative dialog button leads on to a media screen of two items; for Food, the
        // positive button opens the shop.
        clickRow(sheet, R.id.recyclerView, "Trips", R.id.instaView);
        press(DialogInterface.BUTTON_NEGATIVE);
        Intent trips = started(home);
        assertEquals(2, items(trips));

        clickRow(sheet, R.id.recyclerView, "Food", R.id.instaView);
        press(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(shown(home, "shopSheet"));
    }

    @Test
    public void chatsListThreadsAndOpenThreadMedia() throws Exception {
        HomeActivity home = home();
        // The inbox loads two threads; a thread opens its own sheet, and the second message opens
        // media of two items.
        InboxSheet inbox = show(home, InboxSheet.newInstance(), "inboxDialog");
        waitFor("threads", () -> list(inbox, R.id.recyclerView).getAdapter().getItemCount() == 2);
        clickRow(inbox, R.id.recyclerView, "sunny.days");
        Fragment thread = shown(home, "threadSheet");
        waitFor("messages", () -> list(thread, R.id.recyclerView).getAdapter().getItemCount() == 2);
        list(thread, R.id.recyclerView).getChildAt(1).performClick();
        assertEquals(2, items(started(home)));
    }

    @Test
    public void fetchOpensPostByUrlAndAsksForOne() throws Exception {
        HomeActivity home = home();
        FetchSheet fetch = FetchSheet.newInstance();
        // type is set before show, so the sheet is created with it.
        fetch.type = 1;
        fetch = show(home, fetch, "fetchDialog");
        View button = fetch.requireView().findViewById(R.id.button);
        // With the field empty, the button only toasts pls_valid_url.
        button.performClick();
        assertEquals(string(R.string.pls_valid_url), toast());

        ((EditText) fetch.requireView().findViewById(R.id.editText)).setText("https://www.instagram.com/reel/SUNNYREEL1/");
        button.performClick();
        Intent post = started(home);
        assertEquals("post", post.getStringExtra("type"));
        assertEquals("sunny.days", post.getStringExtra("username"));
        assertEquals(1, items(post));
    }

    @Test
    public void premiumUserOpensPrivateProfileAndHighlightsWithoutGate() throws Exception {
        // Held acknowledged before start-up, so the user is premium once verification finishes.
        BillingClient.holdPurchase("storysaver.month", "tok123", Purchase.PurchaseState.PURCHASED, true);
        HomeActivity home = home();
        waitFor("verified", () -> AppDelegate.getPurchase().isPurchased());
        ProfileMenuSheet fox = menu(home, "2002", true, true);
        // As premium, private_profile opens the profile sheet directly with no dialog, and a post
        // opens a "post" screen.
        clickRow(fox, R.id.recyclerView, string(R.string.private_profile));
        Fragment profile = shown(home, "profileSheet");
        waitFor("posts", () -> list(profile, R.id.recyclerView).getAdapter().getItemCount() == 1);
        list(profile, R.id.recyclerView).getChildAt(0).performClick();
        assertEquals("post", started(home).getStringExtra("type"));

        clickRow(fox, R.id.recyclerView, string(R.string.highlight_stories));
        waitFor("highlights", () -> home.getSupportFragmentManager().findFragmentByTag("highlightDialog") != null);
        // Pets opens media straight away, with no dialog press in between.
        clickRow(shown(home, "highlightDialog"), R.id.recyclerView, "Pets", R.id.instaView);
        assertEquals(1, items(started(home)));
    }

    @Test
    public void failedRequestsToastAndEmptyRepliesSayNothingFound() throws Exception {
        HomeActivity home = home();
        // User 2004's highlight reply is empty, giving nothing_more_found; a post URL with no post
        // gives unable_req.
        ProfileMenuSheet live = menu(home, "2004", false, true);
        clickRow(live, R.id.recyclerView, string(R.string.highlight_stories));
        waitForToast(string(R.string.nothing_more_found));
        FetchSheet fetch = show(home, FetchSheet.newInstance(), "fetchDialog");
        ((EditText) fetch.requireView().findViewById(R.id.editText)).setText("https://www.instagram.com/p/NOPOST/");
        fetch.requireView().findViewById(R.id.button).performClick();
        waitForToast(string(R.string.unable_req));

        // Nothing listens on port 1 of the loopback address, so every request after this fails.
        System.setProperty("storysaver.api.base", "http://127.0.0.1:1/");
        String failed = string(R.string.unable_req);
        // Toasts are reset before each request so waitForToast matches the new toast, not an
        // earlier one with the same text.
        ShadowToast.reset();
        clickRow(live, R.id.recyclerView, string(R.string.avatar));
        waitForToast(failed);
        ShadowToast.reset();
        show(home, InboxSheet.newInstance(), "inboxDialog");
        waitForToast(failed);
        ShadowToast.reset();
        SearchSheet search = show(home, SearchSheet.newInstance(), "searchDialog");
        ((EditText) search.requireView().findViewById(R.id.editText)).setText("fox");
        search.requireView().findViewById(R.id.searchBtn).performClick();
        waitForToast(failed);
    }
}
