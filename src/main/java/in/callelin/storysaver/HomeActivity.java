package in.callelin.storysaver;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import app.sheets.FetchSheet;
import app.sheets.FolderSheet;
import app.sheets.InboxSheet;
import app.sheets.ActionSheet;
import app.sheets.ResultHelper;
import app.sheets.ResultSheet;
import app.sheets.SearchSheet;
import app.sheets.SecuritySheet;
import app.sheets.SheetStateHelper;
import app.sheets.SubscriptionSheet;
import app.sheets.WebSheet;

import helpers.AdHelper;
import helpers.AdManager;
import helpers.DialogHelper;
import helpers.PermissionHelper;

import in.callelin.storysaver.utils.ApiClient;
import in.callelin.storysaver.utils.InstaLoadingView;
import in.callelin.storysaver.utils.PurchaseManager;
import in.callelin.storysaver.utils.UserInfoPrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends androidx.appcompat.app.AppCompatActivity implements SearchView.OnQueryTextListener
{
    private SwipeRefreshLayout refreshLayout;
    private ArrayList<TrayItem> trayItems;
    private Map<String, ArrayList<app.sheets.StoryItem>> mediaByUser;
    private RecyclerView storyRecycler;
    private ApiClient apiClient;
    private boolean loading = false;
    private RecyclerView navRecycler;
    private ArrayList<NavItem> navItems;
    private TrayAdapter trayAdapter;
    private NavAdapter navAdapter;
    private DrawerLayout drawerLayout;
    private androidx.appcompat.app.ActionBarDrawerToggle drawerToggle;
    private RelativeLayout rootLayout;
    private Toolbar toolbar;
    private TextView errorText;
    private Dialog loadingDialog;
    private AdManager adManager;
    private FrameLayout adContainer;
    private int adCounter = 0;
    private com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd;
    private PurchaseManager interstitialManager;

    private void sendFeedback()
    {
        // ACTION_SENDTO with a mailto URI limits the chooser to email apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ AppDelegate.getDevEmail() });
        intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(
                R.string.app_name));
        startActivity(Intent.createChooser(intent, getString(R.string.send_feedback)));
    }

    private void loadDemoStories()
    {
        loading = true;
        refreshLayout.setRefreshing(true);

        HashMap<String, String> map = new HashMap<>();

        apiClient.post("demo", map, new ApiClient.ApiCallback()
        {
            @Override
            public void onResponse(String response)
            {
                loading = false;
                refreshLayout.setRefreshing(false);
                Toast.makeText(HomeActivity.this, getString(R.string.unable_req), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError()
            {
                loading = false;
                refreshLayout.setRefreshing(false);
                Toast.makeText(HomeActivity.this, getString(R.string.unable_req), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onJsonResponse(String response) throws JSONException
            {
                loading = false;
                refreshLayout.setRefreshing(false);
                // Demo media is keyed by username, so it is cleared together with the tray to keep
                // the two in step.
                trayItems.clear();
                mediaByUser.clear();

                JSONObject root = new JSONObject(response);
                String username = root.getString("username");
                String avatar = root.getString("avatar");
                boolean is_verified = root.getBoolean("is_verified");

                navItems.get(0).setTitle(username);
                navItems.get(0).setChecked(is_verified);
                navItems.get(0).setSubtitle(avatar);
                navAdapter.notifyItemChanged(0);

                JSONArray stories = root.getJSONArray("stories");
                for (int i = 0; i < stories.length(); i++)
                {
                    long id = stories.getJSONObject(i)
                                            .getLong("id");
                    String story_user = stories.getJSONObject(i)
                                                          .getString("username");
                    String story_avatar = stories.getJSONObject(i)
                                                          .getString("avatar");
                    int total = stories.getJSONObject(i)
                                                  .getInt("total");
                    boolean is_verified_story = stories.getJSONObject(i)
                                                                  .getBoolean("is_verified");
                    boolean is_seen = stories.getJSONObject(i)
                                                         .getBoolean("is_seen");
                    boolean bestie = stories.getJSONObject(i)
                                                         .getBoolean("is_bestie");
                    StoryItem storyItem = new StoryItem(String.valueOf(id), story_user, story_avatar, is_seen, is_verified_story, bestie, total);
                    trayItems.add(storyItem);

                    JSONArray media = stories.getJSONObject(i)
                                                         .getJSONArray("media");
                    mediaByUser.put(story_user, new ArrayList<app.sheets.StoryItem>());
                    for (int j = 0; j < media.length(); j++)
                    {
                        String imageUrl = media.getJSONObject(j)
                                                 .getString("image");
                        String videoUrl = media.getJSONObject(j)
                                                 .getString("video");
                        long timestamp = media.getJSONObject(j)
                                                          .getLong("timestamp");
                        String time = DialogHelper.getInstance().formatTime(HomeActivity.this, timestamp);

                        app.sheets.StoryItem item = new app.sheets.StoryItem(imageUrl, videoUrl, time);
                        // A user's media entries are kept in order under that username.
                        mediaByUser.get(story_user).add(item);
                    }
                }

                errorText.setVisibility(trayItems.size() == 0 ? View.VISIBLE : View.GONE);

                trayAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * The loading flag blocks refreshes and other tray taps until this request answers, and the
     * ring shows its loading state meanwhile.
     */
    private void openStory(final InstaLoadingView instaLoadingView, final HomeActivity.StoryItem storyItem)
    {
        loading = true;
        instaLoadingView.setStatus(InstaLoadingView.LoadingState.LOADING);

        Map<String, String> map = new HashMap<>();
        map.put("user_id", storyItem.getId());
        map.put("cookie", AppDelegate.getCookie());
        // The signature is built from "story", the tray item id and the cookie, matching the
        // user_id and cookie fields sent with it.
        map.put("sig", apiClient.sha256Salted("story" + storyItem.getId() + AppDelegate.getCookie()));

        apiClient.post("story", map, new ApiClient.ApiCallback()
        {
            @Override
            public void onResponse(String response)
            {
                loading = false;
                instaLoadingView.setStatus(InstaLoadingView.LoadingState.UNCLICKED);
                Toast.makeText(HomeActivity.this, getString(R.string.unable_req), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError()
            {
                loading = false;
                instaLoadingView.setStatus(InstaLoadingView.LoadingState.UNCLICKED);
                Toast.makeText(HomeActivity.this, getString(R.string.unable_req), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onJsonResponse(String response) throws JSONException
            {
                loading = false;
                instaLoadingView.setStatus(InstaLoadingView.LoadingState.UNCLICKED);

                JSONObject root = new JSONObject(response);
                JSONArray jsonArray = root.getJSONArray("stories");
                // An empty stories array only shows a toast and opens nothing.
                if (jsonArray.length() == 0)
                {
                    Toast.makeText(HomeActivity.this, getString(R.string.nothing_more_found), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    ArrayList<app.sheets.StoryItem> dataItems = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++)
                    {
                        String imageUrl = jsonArray.getJSONObject(i)
                                                 .getString("image");
                        String videoUrl = jsonArray.getJSONObject(i)
                                                 .getString("video");
                        long timestamp = jsonArray.getJSONObject(i)
                                                          .getLong("timestamp");
                        String time = DialogHelper.getInstance().formatTime(HomeActivity.this, timestamp);

                        app.sheets.StoryItem item = new app.sheets.StoryItem(imageUrl, videoUrl, time);
                        dataItems.add(item);
                    }

                    final Intent intent = new Intent(HomeActivity.this,
                                                     MediaActivity.class);
                    intent.putExtra("username", storyItem.getUsername());
                    intent.putExtra("avatar", storyItem.getAvatar());
                    intent.putExtra("verified", storyItem.isVerified());
                    // The type extra tells MediaActivity whether the list holds story media or a
                    // live stream.
                    intent.putExtra("type", "story");
                    intent.putParcelableArrayListExtra("datalist", dataItems);
                    // A purchase counts only while its expiry time is still in the future; an
                    // expired purchase falls through to the ad path.
                    if (AppDelegate.getPurchase()
                                       .isPurchased() && AppDelegate.getPurchase()
                                                          .getExpiryTime() > System.currentTimeMillis())
                    {
                        startActivity(intent);
                    }
                    else
                    {
                        // Every third story opened by a free user shows an interstitial first
                        adCounter += 1;
                        if (adCounter == 3)
                        {
                            adManager.showInterstitial(interstitialAd, "YOUR_INTERSTITIAL_AD_UNIT_ID", new AdManager.AdRewardCallback()
                            {
                                @Override
                                public void onAdFailed()
                                {
                                    // A failed ad undoes the increment and leaves the counter at
                                    // 2, so the next story open tries the ad again. For example,
                                    // opens 1 and 2 go straight through, open 3 fails the ad and
                                    // still opens the story, and open 4 shows the ad.
                                    adCounter -= 1;
                                    startActivity(intent);
                                }

                                @Override
                                public void onAdShown()
                                {
                                    AdHelper.onAdShown(this);
                                }

                                @Override
                                public void onAdClosed()
                                {
                                    // Closing the ad restarts the count, so the next two opens go
                                    // straight through and the third shows an ad again.
                                    adCounter = 0;
                                    startActivity(intent);
                                }
                            });
                        }
                        else
                        {
                            startActivity(intent);
                        }
                    }
                }
            }
        });
    }

    private void loadProfile()
    {
        // Demo mode without a stored user id or cookie loads the sample tray instead; the same
        // condition in StoryViewHolder opens demo media locally.
        if (AppDelegate.isDemoMode() && (AppDelegate.getUserId() == null || AppDelegate.getCookie() == null))
        {
            loadDemoStories();
            return;
        }

        loading = true;
        refreshLayout.setRefreshing(true);

        Map<String, String> map = new HashMap<>();
        map.put("user_id", AppDelegate.getUserId());
        map.put("cookie", AppDelegate.getCookie());
        // The signature covers the endpoint name plus the same user id and cookie sent in the map.
        // For endpoint "profile", id "42" and cookie "c", the salted hash is taken over
        // "profile42c", so changing any part of the request needs the same change here.
        map.put("sig", apiClient.sha256Salted("profile" + AppDelegate.getUserId() + AppDelegate.getCookie()));

        apiClient.post("profile", map, new ApiClient.ApiCallback()
        {
            @Override
            public void onResponse(String response)
            {
                loading = false;
                refreshLayout.setRefreshing(false);
                Toast.makeText(HomeActivity.this, getString(R.string.unable_req), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError()
            {
                loading = false;
                refreshLayout.setRefreshing(false);
                Toast.makeText(HomeActivity.this, getString(R.string.unable_req), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onJsonResponse(String response) throws JSONException
            {
                loading = false;
                refreshLayout.setRefreshing(false);
                trayItems.clear();

                JSONObject root = new JSONObject(response);
                String username = root.getJSONObject("user")
                                      .getString("username");
                String avatar = root.getJSONObject("user")
                                      .getString("avatar");
                boolean is_verified = root.getJSONObject("user")
                                          .getBoolean("is_verified");

                navItems.get(0).setTitle(username);
                navItems.get(0).setChecked(is_verified);
                navItems.get(0).setSubtitle(avatar);
                navAdapter.notifyItemChanged(0);

                // Live entries are added before stories, so they fill the first grid cells.
                JSONArray live = root.getJSONArray("live");
                for (int i = 0; i < live.length(); i++)
                {
                    long id = live.getJSONObject(i)
                                          .getLong("id");
                    String username_live = live.getJSONObject(i)
                                                          .getString("username");
                    String profile_image = live.getJSONObject(i)
                                                          .getString("avatar");
                    String stream_url = live.getJSONObject(i).getString("url");
                    String cover_image = live.getJSONObject(i).getString("cover");
                    boolean is_verified_live = live.getJSONObject(i)
                                                          .getBoolean("is_verified");
                    LiveItem liveItem = new LiveItem(String.valueOf(id), username_live, profile_image, stream_url, cover_image, is_verified_live);
                    trayItems.add(liveItem);
                }

                JSONArray stories = root.getJSONArray("stories");
                for (int i = 0; i < stories.length(); i++)
                {
                    long id = stories.getJSONObject(i)
                                           .getLong("id");
                    String story_user = stories.getJSONObject(i)
                                                          .getString("username");
                    String story_img = stories.getJSONObject(i)
                                                         .getString("avatar");
                    int total =  stories.getJSONObject(i)
                                                   .getInt("total");
                    boolean is_verified_story = stories.getJSONObject(i)
                                                                  .getBoolean("is_verified");
                    boolean is_seen = stories.getJSONObject(i)
                                                         .getBoolean("is_seen");
                    boolean is_bestie = stories.getJSONObject(i)
                                                         .getBoolean("is_bestie");
                    StoryItem storyItem = new StoryItem(String.valueOf(id), story_user, story_img, is_seen, is_verified_story, is_bestie, total);
                    trayItems.add(storyItem);
                }

                // The empty message shows only when both the live and story arrays are empty.
                errorText.setVisibility(trayItems.size() == 0 ? View.VISIBLE : View.GONE);

                trayAdapter.notifyDataSetChanged();
            }
        });
    }

    private void logout()
    {
        DialogHelper.getInstance().showConfirmDialog(this, getString(R.string.logout), getString(R.string.sure_logout), getString(R.string.logout), getString(R.string.cancel), true, new ActionSheet()
        {
            @Override
            public void onNegative()
            {
                SheetStateHelper.hideSheet(this);
            }

            @Override
            public void onPositive()
            {
                // Cookies are removed and then flushed, so the removal is written to storage
                // before the stored user is cleared.
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();

                UserInfoPrefs.getInstance(HomeActivity.this)
                        .putJson(UserInfoPrefs.PrefKey.KEY_USER.getValue(), null);
                AppDelegate.setUser(null, null);
                startActivity(new Intent(HomeActivity.this,
                        MainActivity.class));
                // Finishing after starting MainActivity keeps back navigation from returning to
                // this logged-out screen.
                finish();
            }
        });
    }

    private void showFetchDialog(int index, String title)
    {
        FetchSheet dialog = FetchSheet.newInstance();
        dialog.type = index;
        dialog.title = title;
        dialog.showNow(getSupportFragmentManager(), "fetchDialog");
    }

    private void showWebDialog(String url, String title)
    {
        WebSheet dialog = WebSheet.newInstance();
        dialog.url = url;
        dialog.title = title;
        dialog.showNow(getSupportFragmentManager(), "webDialog");
    }

    private void openTutorial()
    {
        try
        {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://EXAMPLE_VIDEO")));
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            Toast.makeText(this, getString(R.string.install_yt_first), Toast.LENGTH_SHORT).show();
        }
    }

    private void refreshAds()
    {
        if (AppDelegate.getPurchase()
                .isPurchased() && AppDelegate.getPurchase()
                .getExpiryTime() > System.currentTimeMillis())
        {
            // Purchased users with a valid expiry get no banner and no interstitial preload.
            adContainer.setVisibility(View.GONE);
        }
        else
        {
            adManager.loadBanner(adContainer, "YOUR_BANNER_AD_UNIT_ID");
            adManager.loadInterstitial("YOUR_INTERSTITIAL_AD_UNIT_ID", new AdManager.AdLoadCallback()
            {
                @Override
                public void onAdFailedToLoad()
                {
                    // A failed preload clears the field, so an older ad object is not reused.
                    interstitialAd = null;
                }

                @Override
                public void onAdLoaded(com.google.android.gms.ads.interstitial.InterstitialAd ad)
                {
                    interstitialAd = ad;
                }
            });
        }
    }

    private void maybeAskReview()
    {
        // Counts launches and asks for a rating on the third one
        UserInfoPrefs userInfoPrefs = UserInfoPrefs.getInstance(this);
        int count = userInfoPrefs.getInt(UserInfoPrefs.PrefKey.KEY_REVIEW.getValue());
        if (count < 3)
        {
            count += 1;
            // On the third launch the dialog is shown, and only the positive and negative choices
            // store the count. The neutral choice stores nothing, so the stored value stays at 2
            // and the next launch reaches 3 and asks again. Once 3 is stored, count < 3 is false
            // and the user is never asked again.
            if (count == 3)
            {
                final int finalCount = count;

                DialogHelper.getInstance().showChoiceDialog(this, getString(R.string.rate_app), getString(R.string.rate_msg), getString(R.string.rate_app), getString(R.string.never), getString(R.string.cancel), false, new ResultSheet()
                {
                    @Override
                    public void onNegative()
                    {
                        UserInfoPrefs.getInstance(HomeActivity.this)
                                .putInt(UserInfoPrefs.PrefKey.KEY_REVIEW.getValue(), finalCount);
                    }

                    @Override
                    public void onNeutral()
                    {
                        ResultHelper.handleResult(this);
                    }

                    @Override
                    public void onPositive()
                    {
                        rateApp();

                        UserInfoPrefs.getInstance(HomeActivity.this)
                                .putInt(UserInfoPrefs.PrefKey.KEY_REVIEW.getValue(), finalCount);
                    }
                });
            }
            else
            {
                // Launches 1 and 2 only store the incremented count, e.g. 0 becomes 1 and 1
                // becomes 2.
                UserInfoPrefs.getInstance(this).putInt(UserInfoPrefs.PrefKey.KEY_REVIEW.getValue(), count);
            }
        }
    }

    /**
     * Every path ends in refreshAds: after a restore, after a purchase result, and when the
     * connection is not ready. Ads are therefore set up even when the purchase state can't be
     * read.
     */
    private void loadInterstitial()
    {
        if (interstitialManager.isReady())
        {
            interstitialManager.restorePurchases(new PurchaseManager.PurchaseCallback()
            {
                @Override
                public void onResult(boolean ok)
                {
                    refreshAds();
                }

                @Override
                public void onError(PurchaseManager.PurchaseResult result)
                {
                    refreshAds();
                }
            });
        }
        else
        {
            interstitialManager.startConnection(new PurchaseManager.AckListener()
            {
                @Override
                public void onAcknowledged(boolean ready)
                {
                    if (ready)
                    {
                        interstitialManager.restorePurchases(new PurchaseManager.PurchaseCallback()
                        {
                            @Override
                            public void onResult(boolean ok)
                            {
                                refreshAds();
                            }

                            @Override
                            public void onError(PurchaseManager.PurchaseResult result)
                            {
                                refreshAds();
                            }
                        });
                    }
                    else
                    {
                        refreshAds();
                    }
                }
            });
        }
    }

    private void rateApp()
    {
        Uri uri = Uri.parse(AppDelegate.getPlayStoreUrl());
        Intent playStore = new Intent(Intent.ACTION_VIEW, uri);
        // This targets the store app directly. Without it, ActivityNotFoundException falls back to
        // opening the same URL in any handler.
        playStore.setPackage("com.android.vending");
        try
        {
            startActivity(playStore);
        }
        catch(ActivityNotFoundException e)
        {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppDelegate.getPlayStoreUrl())));
        }
    }

    private void setupViews()
    {
        loadInterstitial();
        maybeAskReview();

        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // The listener removes itself first, so the drawer width is set once, after the
                // root has a measured width.
                rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                ViewGroup.LayoutParams params = findViewById(R.id.navLinear).getLayoutParams();
                // The drawer takes 80% of the root width, e.g. 1080 px gives 864 px.
                params.width = (int) (rootLayout.getWidth() * 0.8);
                findViewById(R.id.navLinear).setLayoutParams(params);
            }
        });

        drawerToggle = new androidx.appcompat.app.ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name)
        {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset)
            {
                super.onDrawerSlide(drawerView, slideOffset);

                // Slide and shrink the content along with the drawer, mirrored for right-to-left layouts
                int direction = androidx.core.text.TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault());
                // The content moves by the visible part of the drawer, e.g. a 864 px drawer at
                // offset 0.5 shifts it by 432 px.
                final float moveFactor = (drawerView.getWidth() * slideOffset);

                if (direction == 1)
                {
                    rootLayout.setTranslationX(-moveFactor);
                }
                else
                {
                    rootLayout.setTranslationX(moveFactor);
                }

                // Scale runs from 1 when closed to 5/6 (about 0.833) when fully open; at offset
                // 0.5 it is about 0.917.
                rootLayout.setScaleX(1 - (slideOffset / 6));
                rootLayout.setScaleY(1 - (slideOffset / 6));
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        // With a transparent scrim and no elevation, the moved and scaled content stays undimmed
        // beside the drawer.
        drawerLayout.setScrimColor(Color.TRANSPARENT);
        drawerLayout.setDrawerElevation(0f);

        // This runs before loadProfile below, so index 0 already exists when a response writes the
        // header.
        buildNavItems();

        navRecycler.setLayoutManager(new LinearLayoutManager(this));
        navRecycler.setAdapter(navAdapter);
        navRecycler.setHasFixedSize(true);

        storyRecycler.setNestedScrollingEnabled(false);
        storyRecycler.setHasFixedSize(true);
        // Tray items are laid out three per row.
        storyRecycler.setLayoutManager(new GridLayoutManager(this, 3));
        storyRecycler.setAdapter(trayAdapter);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // A refresh during a running request only shows a toast and does not queue another
                // load.
                if (loading)
                {
                    Toast.makeText(HomeActivity.this, getString(R.string.loading), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    loadProfile();
                }
            }
        });

        loadProfile();

        // statusReceiver and premiumReceiver are registered here and removed in onDestroy, so
        // these registrations and removals must stay paired.
        registerReceiver(statusReceiver, new IntentFilter("serviceBroadcast"));
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(premiumReceiver, new IntentFilter("premium_state"));
    }

    /**
     * Called when purchase state changes, so ads are hidden or loaded again without restarting the
     * activity.
     */
    private final BroadcastReceiver premiumReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            refreshAds();
        }
    };

    private void buildNavItems()
    {
        // The header must stay at index 0, because both loaders write the username, avatar and
        // verified flag into navItems.get(0). For the header, subtitle holds the avatar URL and
        // checked means verified.
        navItems.add(new NavItem(NavItemType.HEADER, "", "", false));

        navItems.add(new NavItem(NavItemType.DIVIDER, getString(R.string.settings)));
        navItems.add(new NavItem(NavItemType.ITEM, NavAction.UPGRADE_PRO, getString(R.string.upgrade_to_gold), R.drawable.ic_gold_version, false));
        navItems.add(new NavItem(NavItemType.ITEM, NavAction.GALLERY, getString(R.string.gallery), R.drawable.ic_gallery, false));
        navItems.add(new NavItem(NavItemType.ITEM_CHECK, NavAction.DARK_MODE, getString(R.string.dark_mode), R.drawable.ic_dark_mode, AppDelegate.isDarkMode()));
        // The auto-detect toggle is offered only below API 29.
        if (Build.VERSION.SDK_INT < 29)
        {
            navItems.add(new NavItem(NavItemType.ITEM_CHECK, NavAction.AUTO_DETECT, getString(R.string.autodetect), R.drawable.ic_id, AppDelegate.isAutodetect()));
        }

        navItems.add(new NavItem(NavItemType.DIVIDER, getString(R.string.tools)));
        navItems.add(new NavItem(NavItemType.ITEM, NavAction.CHAT, getString(R.string.chat_snap), R.drawable.ic_chat, true));
        navItems.add(new NavItem(NavItemType.ITEM, NavAction.USER_SEARCH, getString(R.string.avatar_more), R.drawable.ic_profile_search, false));
        navItems.add(new NavItem(NavItemType.ITEM, NavAction.POST, getString(R.string.posts), R.drawable.ic_post, false));
        navItems.add(new NavItem(NavItemType.ITEM, NavAction.REELS, getString(R.string.reels), R.drawable.ic_reels, false));
        navItems.add(new NavItem(NavItemType.ITEM, NavAction.IGTV, getString(R.string.igtv), R.drawable.ic_igtv, false));

        navItems.add(new NavItem(NavItemType.DIVIDER, getString(R.string.options)));
        navItems.add(new NavItem(NavItemType.ITEM, NavAction.SHARE_APP, getString(R.string.share_app), R.drawable.ic_share, false));
        navItems.add(new NavItem(NavItemType.ITEM, NavAction.RATE_APP, getString(R.string.rate_app), R.drawable.ic_rate, false));
        navItems.add(new NavItem(NavItemType.ITEM, NavAction.FEEDBACK_APP, getString(R.string.send_feedback), R.drawable.ic_feedback, false));
        navItems.add(new NavItem(NavItemType.ITEM, NavAction.TUTORIAL, getString(R.string.tutorial), R.drawable.ic_tutorial, false));
        navItems.add(new NavItem(NavItemType.ITEM, NavAction.PRIVACY_POLICY, getString(R.string.privacy_policy), R.drawable.ic_privacy, false));

        navItems.add(new NavItem(NavItemType.DIVIDER, getString(R.string.account)));
        navItems.add(new NavItem(NavItemType.ITEM, NavAction.SECURITY, getString(R.string.security), R.drawable.ic_security, false));
        navItems.add(new NavItem(NavItemType.ITEM, NavAction.LOGOUT, getString(R.string.logout), R.drawable.ic_logout, false));
        navItems.add(new NavItem(NavItemType.FOOTER, "v2.0"));
    }

    private void shareApp()
    {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "StorySaver+");
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.sub_mail) + " " + AppDelegate.getPlayStoreUrl());
        startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
    }

    private void showCredits()
    {
        DialogHelper.getInstance().showMessageDialog(this, getString(R.string.credit), "1. Icons made by Flaticon.com\n2. App designed and developed by Sam Taylor", "Ok", true, null);
    }

    private final BroadcastReceiver statusReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A missing status extra counts as failure and unchecks the auto-detect row.
            boolean success = intent.getBooleanExtra("status", false);

            // The row is looked up by action rather than position, because it only exists below
            // API 29 and is absent otherwise.
            for (int i = 0; i < navItems.size(); i++)
            {
                HomeActivity.NavItem item = navItems.get(i);
                if (item.getAction() == HomeActivity.NavAction.AUTO_DETECT)
                {
                    item.setChecked(success);
                    navAdapter.notifyItemChanged(i);
                    break;
                }
            }

            if (loadingDialog != null)
            {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        }
    };

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // Any touch while a view has focus hides the keyboard, then the event is dispatched as
        // usual.
        if (getCurrentFocus() != null)
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onQueryTextChange(String query)
    {
        // Spaces are removed and case is lowered before filtering, so " John Doe " becomes
        // "johndoe".
        String finalText = query.trim().replaceAll(" ", "").toLowerCase();
        trayAdapter.filter(finalText);
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        rootLayout = findViewById(R.id.rellow);
        toolbar = findViewById(R.id.toolbar);
        errorText = findViewById(R.id.errText);
        refreshLayout = findViewById(R.id.swipeRefresh);
        storyRecycler = findViewById(R.id.recycler);
        navRecycler = findViewById(R.id.navRecycler);
        drawerLayout = findViewById(R.id.drawer_layout);
        adContainer = findViewById(R.id.ad_container);

        // Lists and adapters must exist before setupViews, which builds nav items and starts the
        // first load.
        navItems = new ArrayList<>();
        navAdapter = new NavAdapter(this);

        trayItems = new ArrayList<>();
        mediaByUser = new HashMap<>();
        trayAdapter = new TrayAdapter(this, trayItems);

        apiClient = new ApiClient(this);
        adManager = new AdManager(this);
        interstitialManager = new PurchaseManager(this, null);

        setupViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.search, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);

        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setQueryHint(getString(R.string.search));
        // The search field starts expanded instead of as an icon.
        searchView.setIconified(false);
        searchView.setOnQueryTextListener(this);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        interstitialManager.disconnect();

        unregisterReceiver(statusReceiver);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(premiumReceiver);

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode == PermissionHelper.STORAGE && grantResults.length > 0)
        {
            int permissionCheck = grantResults[0];
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Same filtering as in onQueryTextChange(String), so results update both when the query is submitted and as it
     * changes.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        String finalText = query.trim().replaceAll(" ", "").toLowerCase();
        trayAdapter.filter(finalText);
        return false;
    }

    private interface TrayItem {

    }

    /**
     * Tray entry for a user's story; the id is what openStory sends as user_id.
     */
    private static class StoryItem implements TrayItem {
        private final String username;
        private final String avatar;
        private final boolean verified;
        private final String id;
        private final boolean bestie;

        public StoryItem(String id, String username, String avatar, boolean is_seen, boolean is_verified, boolean is_bestie, int total) {
            this.id = id;
            this.username = username;
            this.avatar = avatar;
            this.verified = is_verified;
            this.bestie = is_bestie;
        }

        public String getAvatar() {
            return avatar;
        }

        public String getId() {
            return id;
        }

        public String getUsername() {
            return username;
        }

        public boolean isBestie() {
            return bestie;
        }

        public boolean isVerified() {
            return verified;
        }
    }

    /**
     * Tray entry for a live stream; url and cover become the video and image of the single media
     * item.
     */
    private static class LiveItem implements TrayItem {
        private final String username;
        private final String avatar;
        private final boolean verified;
        private final String url;
        private final String cover;

        public LiveItem(String id, String username, String avatar, String url, String cover, boolean isVerified) {
            this.username = username;
            this.avatar = avatar;
            this.url = url;
            this.cover = cover;
            this.verified = isVerified;
        }

        public String getAvatar() {
            return avatar;
        }

        public String getCover() {
            return cover;
        }

        public String getUrl() {
            return url;
        }

        public String getUsername() {
            return username;
        }

        public boolean isVerified() {
            return verified;
        }
    }

    /**
     * Grid adapter that shows either the full tray or a filtered copy of it.
     */
    private class TrayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<TrayItem> items;
        private Activity activity;

        TrayAdapter(Activity activity, ArrayList<TrayItem> items) {
            this.activity = activity;
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            final TrayItem item = items.get(position);
            if (item instanceof StoryItem) {
                // 0 and 1 must match the cases in onCreateViewHolder; any other value produces a
                // null holder.
                return 0;
            } else if (item instanceof LiveItem) {
                return 1;
            } else {
                return position;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof StoryViewHolder) {
                StoryViewHolder storyViewHolder = (StoryViewHolder) holder;
                final StoryItem postTrayItem = (StoryItem) items.get(position);
                Glide.with(activity).load(postTrayItem.getAvatar()).into(storyViewHolder.ringView);
                storyViewHolder.usernameView.setText(postTrayItem.getUsername());
                // Bestie stories get a green ring; all others get the yellow-to-pink ring.
                if (postTrayItem.isBestie()) {
                    storyViewHolder.ringView.setStartColor(Color.parseColor("#00FF35"));
                    storyViewHolder.ringView.setEndColor(Color.parseColor("#3EFF33"));
                } else {
                    storyViewHolder.ringView.setStartColor(Color.parseColor("#FFE700"));
                    storyViewHolder.ringView.setEndColor(Color.parseColor("#FF1989"));
                }

                if (postTrayItem.isVerified()) {
                    storyViewHolder.usernameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_verified, 0);
                } else {
                    storyViewHolder.usernameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
            } else if (holder instanceof LiveViewHolder) {
                LiveViewHolder liveViewHolder = (LiveViewHolder) holder;
                final LiveItem liveTrayItem = (LiveItem) items.get(position);
                Glide.with(activity).load(liveTrayItem.getAvatar()).into(liveViewHolder.ringView);
                liveViewHolder.usernameView.setText(liveTrayItem.getUsername());
                if (liveTrayItem.isVerified()) {
                    liveViewHolder.usernameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_verified, 0);
                } else {
                    liveViewHolder.usernameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case 0: {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tray_story, parent, false);
                    return new StoryViewHolder(view);
                }
                case 1: {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tray_live, parent, false);
                    return new LiveViewHolder(view);
                }
                default: {
                    return null;
                }
            }
        }

        private class StoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            InstaLoadingView ringView;
            TextView usernameView;

            StoryViewHolder(View view) {
                super(view);
                this.usernameView = view.findViewById(R.id.usernameText);
                this.ringView = view.findViewById(R.id.instaView);

                ringView.setOnClickListener(this);
                ringView.setStatus(InstaLoadingView.LoadingState.UNCLICKED);
            }

            @Override
            public void onClick(View view) {
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                if (loading) {
                    Toast.makeText(activity, getString(R.string.loading), Toast.LENGTH_SHORT).show();
                } else if (AppDelegate.isDemoMode() && (AppDelegate.getUserId() == null || AppDelegate.getCookie() == null)) {
                    HomeActivity.StoryItem storyItem = (HomeActivity.StoryItem) items.get(position);
                    Intent intent = new Intent(HomeActivity.this, MediaActivity.class);
                    intent.putExtra("username", storyItem.getUsername());
                    intent.putExtra("avatar", storyItem.getAvatar());
                    intent.putExtra("verified", storyItem.isVerified());
                    intent.putExtra("type", "story");
                    ArrayList<app.sheets.StoryItem> dataItems = new ArrayList<>();
                    // Demo media comes from the map filled by loadDemoStories, with no network
                    // request.
                    dataItems.addAll(mediaByUser.get(storyItem.getUsername()));
                    intent.putParcelableArrayListExtra("datalist", dataItems);
                    // A user without media opens nothing, as an empty story answer does.
                    if (dataItems.isEmpty()) {
                        Toast.makeText(HomeActivity.this, getString(R.string.nothing_more_found), Toast.LENGTH_SHORT).show();
                    } else {
                        startActivity(intent);
                    }
                } else {
                    HomeActivity.StoryItem storyItem = (HomeActivity.StoryItem) items.get(position);
                    // The listener is registered on ringView, so the clicked view is always the
                    // InstaLoadingView this cast expects.
                    openStory((InstaLoadingView) view, storyItem);
                }
            }
        }

        private class LiveViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            InstaLoadingView ringView;
            TextView usernameView;

            LiveViewHolder(View view) {
                super(view);
                this.ringView = view.findViewById(R.id.instaView);
                this.usernameView = view.findViewById(R.id.usernameText);

                ringView.setOnClickListener(this);
                ringView.setStatus(InstaLoadingView.LoadingState.UNCLICKED);
            }

            @Override
            public void onClick(View view) {
                if (loading) {
                    Toast.makeText(activity, getString(R.string.loading), Toast.LENGTH_SHORT).show();
                } else {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return;
                    final HomeActivity.LiveItem liveItem = (HomeActivity.LiveItem) items.get(position);
                    ArrayList<app.sheets.StoryItem> dataItems = new ArrayList<>();
                    // A live entry is passed as a single media item, with the cover as its image,
                    // the stream URL as its video and an empty time.
                    app.sheets.StoryItem item = new app.sheets.StoryItem(liveItem.getCover(), liveItem.getUrl(), "");
                    dataItems.add(item);

                    Intent intent = new Intent(HomeActivity.this, MediaActivity.class);
                    intent.putExtra("username", liveItem.getUsername());
                    intent.putExtra("avatar", liveItem.getAvatar());
                    intent.putExtra("verified", liveItem.isVerified());
                    intent.putExtra("type", "live");
                    intent.putParcelableArrayListExtra("datalist", dataItems);
                    startActivity(intent);
                }
            }
        }

        public void filter(String currentText) {
            // An empty query points the adapter back at trayItems itself, so later loads show up
            // directly. Any other query builds a separate list.
            if (currentText.length() == 0) {
                items = trayItems;
            } else {
                ArrayList<TrayItem> items = new ArrayList<>();
                for (TrayItem item : trayItems) {
                    if (item instanceof StoryItem) {
                        // Only story and live items are matched; any other TrayItem is dropped
                        // while a filter is active.
                        if (((StoryItem) item).getUsername().contains(currentText.toLowerCase())) {
                            items.add(item);
                        }
                    } else if (item instanceof LiveItem) {
                        if (((LiveItem) item).getUsername().contains(currentText.toLowerCase())) {
                            items.add(item);
                        }
                    }
                }
                this.items = items;
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Reads navItems from the activity directly instead of holding its own list.
     */
    private class NavAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private Activity activity;

        NavAdapter(Activity activity)
        {
            this.activity = activity;
        }

        @Override
        public int getItemCount()
        {
            return navItems.size();
        }

        @Override
        public int getItemViewType(int position)
        {
            final HomeActivity.NavItem item = navItems.get(position);
            // View types are the NavItemType ordinals (HEADER 0, ITEM 1, DIVIDER 2, FOOTER 3,
            // ITEM_CHECK 4). onCreateViewHolder switches on those same numbers, so reordering or
            // inserting enum constants changes which layout each row gets.
            return item.getType().ordinal();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            if (holder instanceof HomeActivity.NavAdapter.HeaderViewHolder)
            {
                HomeActivity.NavAdapter.HeaderViewHolder headerViewHolder = (HomeActivity.NavAdapter.HeaderViewHolder) holder;
                final HomeActivity.NavItem navItem = navItems.get(holder.getAdapterPosition());
                Glide.with(activity).load(navItem.getSubtitle()).into(headerViewHolder.avatarView);
                headerViewHolder.nameView.setText(navItem.getTitle());
                if (navItem.isChecked())
                {
                    headerViewHolder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_verified, 0);
                }
                else
                {
                    headerViewHolder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
            }
            else if (holder instanceof HomeActivity.NavAdapter.NavItemViewHolder)
            {
                HomeActivity.NavAdapter.NavItemViewHolder navItemViewHolder = (HomeActivity.NavAdapter.NavItemViewHolder) holder;
                final HomeActivity.NavItem navItem = navItems.get(holder.getAdapterPosition());
                navItemViewHolder.titleView.setText(navItem.getTitle());
                Glide.with(activity).load(androidx.appcompat.content.res.AppCompatResources.getDrawable(activity, navItem.getIconRes())).into(navItemViewHolder.iconView);
                // For plain items, checked means the pro badge is shown; only CHAT is built with
                // it set.
                if (navItem.isChecked())
                {
                    navItemViewHolder.proView.setVisibility(View.VISIBLE);
                }
                else
                {
                    navItemViewHolder.proView.setVisibility(View.GONE);
                }
            }
            else if (holder instanceof HomeActivity.NavAdapter.CheckViewHolder)
            {
                HomeActivity.NavAdapter.CheckViewHolder checkViewHolder = (HomeActivity.NavAdapter.CheckViewHolder) holder;
                final HomeActivity.NavItem navItem = navItems.get(holder.getAdapterPosition());
                checkViewHolder.titleView.setText(navItem.getTitle());
                Glide.with(activity).load(androidx.appcompat.content.res.AppCompatResources.getDrawable(activity, navItem.getIconRes())).into(checkViewHolder.iconView);
                // Setting the box here does not trigger any action, because onCheckedChanged
                // ignores changes that are not pressed.
                checkViewHolder.checkBox.setChecked(navItem.isChecked());
            }
            else if (holder instanceof HomeActivity.NavAdapter.DividerViewHolder)
            {
                HomeActivity.NavAdapter.DividerViewHolder dividerViewHolder = (HomeActivity.NavAdapter.DividerViewHolder) holder;
                final HomeActivity.NavItem navItem = navItems.get(holder.getAdapterPosition());
                dividerViewHolder.label.setText(navItem.getTitle());
            }
            else if (holder instanceof HomeActivity.NavAdapter.FooterViewHolder)
            {
                HomeActivity.NavAdapter.FooterViewHolder footerViewHolder = (HomeActivity.NavAdapter.FooterViewHolder) holder;
                final HomeActivity.NavItem navItem = navItems.get(holder.getAdapterPosition());
                footerViewHolder.label.setText(navItem.getTitle());
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // These case numbers mirror the NavItemType ordinals and must stay in step with the
            // enum order; any other value returns null.
            switch (viewType)
            {
                case 0:
                {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_nav_header, parent, false);
                    return new HomeActivity.NavAdapter.HeaderViewHolder(view);
                }
                case 1:
                {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_nav, parent, false);
                    return new HomeActivity.NavAdapter.NavItemViewHolder(view);
                }
                case 3:
                {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_nav_footer, parent, false);
                    return new HomeActivity.NavAdapter.FooterViewHolder(view);
                }
                case 4:
                {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_nav_check, parent, false);
                    return new HomeActivity.NavAdapter.CheckViewHolder(view);
                }
                case 2:
                {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_nav_divider, parent, false);
                    return new HomeActivity.NavAdapter.DividerViewHolder(view);
                }
                default:
                {
                    return null;
                }
            }
        }

        private class DividerViewHolder extends RecyclerView.ViewHolder
        {
            TextView label;

            DividerViewHolder(View view)
            {
                super(view);
                label = view.findViewById(R.id.textView);
            }
        }

        /**
         * Tapping the version footer opens the credits dialog.
         */
        private class FooterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
        {
            private TextView label;

            FooterViewHolder(View view)
            {
                super(view);
                label = view.findViewById(R.id.textView);

                label.setOnClickListener(this);
            }

            @Override
            public void onClick(View view)
            {
                showCredits();
            }
        }

        private class HeaderViewHolder extends RecyclerView.ViewHolder
        {
            CircleImageView avatarView;
            TextView nameView;

            HeaderViewHolder(View view)
            {
                super(view);
                avatarView = view.findViewById(R.id.profileImage);
                nameView = view.findViewById(R.id.textView);
            }
        }

        private class CheckViewHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener
        {
            ImageView iconView;
            private CheckBox checkBox;
            private TextView titleView;

            CheckViewHolder(View view)
            {
                super(view);
                iconView = view.findViewById(R.id.imageView);
                titleView = view.findViewById(R.id.textView);
                checkBox = view.findViewById(R.id.checkBox);

                checkBox.setOnCheckedChangeListener(this);
            }

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
            {
                // Ignore changes made from code, react only to the user's touch
                if (!compoundButton.isPressed())
                {
                    return;
                }

                int position = getAdapterPosition();
                final HomeActivity.NavItem navItem = navItems.get(position);
                switch (navItem.getAction())
                {
                    case DARK_MODE:
                    {
                        AppDelegate.setDarkMode(activity, isChecked);
                        break;
                    }
                    case AUTO_DETECT:
                    {
                        if (isChecked)
                        {
                            // In this dialog the cancel label sits in the positive slot and start
                            // in the negative slot. So onNegative starts the service and
                            // onPositive reverts the check.
                            DialogHelper.getInstance().showConfirmDialog(activity, getString(R.string.learn_more), getString(R.string.background_service_msg), getString(R.string.cancel), getString(R.string.start), false, new ActionSheet()
                            {
                                @Override
                                public void onNegative()
                                {
                                    // statusReceiver dismisses this dialog and clears the field
                                    // when the service reports its status.
                                    loadingDialog = DialogHelper.getInstance().createLoadingDialog(activity, getString(R.string.loading));
                                    loadingDialog.show();

                                    Intent startIntent = new Intent(activity, ReceiverService.class);
                                    startIntent.setAction("in.callelin.snapstory.action.startforeground");
                                    startService(startIntent);

                                    AppDelegate.setAutodetect(activity, isChecked);
                                }

                                @Override
                                public void onPositive()
                                {
                                    // The checkbox is already ticked on screen. Clearing the model
                                    // and rebinding the row puts it back to unchecked.
                                    navItem.setChecked(false);
                                    navAdapter.notifyItemChanged(position);
                                }
                            });
                        }
                        else
                        {
                            // The loading dialog stays up until statusReceiver gets the service
                            // broadcast, so a stop that never reports leaves it showing.
                            loadingDialog = DialogHelper.getInstance().createLoadingDialog(activity, getString(R.string.loading));
                            loadingDialog.show();

                            Intent serviceIntent = new Intent(activity, ReceiverService.class);
                            serviceIntent.setAction("in.callelin.snapstory.action.stopforeground");
                            stopService(serviceIntent);

                            AppDelegate.setAutodetect(activity, isChecked);
                        }
                        break;
                    }
                }
            }
        }

        private class NavItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
        {
            TextView titleView;
            ImageView iconView;
            ConstraintLayout container;
            private TextView proView;

            NavItemViewHolder(View view)
            {
                super(view);
                iconView = view.findViewById(R.id.imageView);
                titleView = view.findViewById(R.id.textView);
                proView = view.findViewById(R.id.proText);
                container = view.findViewById(R.id.constraint);

                container.setOnClickListener(this);
            }

            @Override
            public void onClick(View view)
            {
                int position = getAdapterPosition();
                final NavItem navItem = navItems.get(position);
                switch (navItem.getAction())
                {
                    case UPGRADE_PRO:
                    {
                        SubscriptionSheet.newInstance().show(getSupportFragmentManager(), "shopSheet");
                        break;
                    }
                    case CHAT:
                    {
                        InboxSheet.newInstance().show(getSupportFragmentManager(), "inboxDialog");
                        break;
                    }
                    case USER_SEARCH:
                    {
                        SearchSheet.newInstance().show(getSupportFragmentManager(), "searchDialog");
                        break;
                    }
                    case LOGOUT:
                    {
                        logout();
                        break;
                    }
                    case TUTORIAL:
                    {
                        openTutorial();
                        break;
                    }
                    case PRIVACY_POLICY:
                    {
                        showWebDialog(AppDelegate.getPrivacyUrl(), getString(R.string.privacy_policy));
                        break;
                    }
                    case SHARE_APP:
                    {
                        shareApp();
                        break;
                    }
                    case RATE_APP:
                    {
                        rateApp();
                        break;
                    }
                    case FEEDBACK_APP:
                    {
                        sendFeedback();
                        break;
                    }
                    case POST:
                    {
                        showFetchDialog(0, getString(R.string.posts));
                        break;
                    }
                    case REELS:
                    {
                        showFetchDialog(1, getString(R.string.reels));
                        break;
                    }
                    case IGTV:
                    {
                        showFetchDialog(2, getString(R.string.igtv));
                        break;
                    }
                    case SECURITY:
                    {
                        SecuritySheet.newInstance().show(getSupportFragmentManager(), "securitySheet");
                        break;
                    }
                    case GALLERY:
                    {
                        // Storage permission is only requested on API 23 to 28
                        if (Build.VERSION.SDK_INT < 23 || Build.VERSION.SDK_INT >= 29 ||
                                PermissionHelper.getInstance(activity).hasPermission(PermissionHelper.STORAGE))
                        {
                            FolderSheet.newInstance().show(getSupportFragmentManager(), "folderSheet");
                        }
                        else
                        {
                            // Request code STORAGE is the same one checked in
                            // onRequestPermissionsResult.
                            PermissionHelper.getInstance(activity).requestPermission(PermissionHelper.STORAGE);
                        }
                        break;
                    }
                }
            }
        }
    }

    private enum NavItemType
    {
        HEADER,
        ITEM,
        DIVIDER,
        FOOTER,
        ITEM_CHECK
    }

    private enum NavAction
    {
        UPGRADE_PRO,
        GALLERY,
        DARK_MODE,
        AUTO_DETECT,
        CHAT,
        USER_SEARCH,
        POST,
        REELS,
        IGTV,
        SHARE_APP,
        RATE_APP,
        FEEDBACK_APP,
        TUTORIAL,
        PRIVACY_POLICY,
        SECURITY,
        LOGOUT
    }

    private static class NavItem
    {
        private int iconRes;
        private NavAction action;
        private NavItemType type;
        private String title;
        private String subtitle;
        private boolean checked;

        /**
         * Divider and footer items use this constructor and have no action or icon. Only ITEM and
         * ITEM_CHECK rows switch on getAction, so the null action is never switched on.
         */
        public NavItem(NavItemType type_, String title_)
        {
            type = type_;
            title = title_;
        }

        /**
         * Used for clickable and checkbox rows, where checked means the pro badge or the checkbox
         * state.
         */
        public NavItem(NavItemType type_, NavAction action_, String title_, int res, boolean checked_)
        {
            type = type_;
            action = action_;
            title = title_;
            iconRes = res;
            checked = checked_;
        }

        /**
         * Used only for the header; the loaders later overwrite title, subtitle and checked.
         */
        public NavItem(NavItemType type_, String title_, String subtitle_, boolean isChecked)
        {
            type = type_;
            title = title_;
            subtitle = subtitle_;
            checked = isChecked;
        }

        public int getIconRes()
        {
            return iconRes;
        }

        public NavAction getAction()
        {
            return action;
        }

        public NavItemType getType()
        {
            return type;
        }

        public String getTitle()
        {
            return title;
        }

        public String getSubtitle()
        {
            return subtitle;
        }

        public boolean isChecked()
        {
            return checked;
        }

        public void setChecked(boolean checked)
        {
            this.checked = checked;
        }

        public void setTitle(String title)
        {
            this.title = title;
        }

        public void setSubtitle(String subtitle)
        {
            this.subtitle = subtitle;
        }
    }
}
