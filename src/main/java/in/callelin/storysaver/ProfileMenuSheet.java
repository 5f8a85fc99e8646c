/*
 * Shows a bottom-sheet menu for one profile. The caller sets the profile's identity and flags on
 * the public fields before the sheet is shown. onCreateView builds the menu entries from those
 * flags and hands them to an inner RecyclerView adapter. Unless an unexpired purchase exists, it
 * also loads banner and interstitial ads, and a local broadcast named premium_state reruns that ad
 * check. Tapping an entry copies the user ID, opens another sheet, or posts a signed ApiClient
 * request whose JSON reply becomes a StoryItem list for MediaActivity or a HighlightSheet.
 */
package in.callelin.storysaver;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import de.hdodenhof.circleimageview.CircleImageView;

import in.callelin.storysaver.utils.ApiClient;

import app.sheets.ActionSheet;
import app.sheets.HighlightSheet;
import app.sheets.PromptDialog;
import app.sheets.ProfileSheet;
import app.sheets.SheetStateHelper;
import app.sheets.StoryItem;
import app.sheets.SubscriptionSheet;

import com.google.android.gms.ads.interstitial.InterstitialAd;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import helpers.AdHelper;
import helpers.AdManager;
import helpers.DialogHelper;

/**
 * The fragment owns the menu list, the ad objects and the loaded interstitial, and the inner
 * adapter and click handlers read all of them directly.
 */
public class ProfileMenuSheet extends BottomSheetDialogFragment {

    private FrameLayout adContainer;
    private RecyclerView recyclerView;
    private MenuAdapter menuAdapter;
    private ArrayList<MenuItem> menuItems;
    private ApiClient apiClient;
    private AdManager adManager;
    /**
     * Holds the last interstitial delivered by loadInterstitial. It stays null until that load
     * succeeds and is set back to null when a load fails, and fetchStories passes whatever it
     * holds to showInterstitial.
     */
    private InterstitialAd interstitialAd;

    /**
     * These must be assigned before the view is created, because buildMenuItems and the header
     * binding read them then. Nothing in this class saves or restores them across fragment
     * recreation.
     */
    public String userId, username, avatarUrl;
    /**
     * hasStories decides whether the stories entry exists. isPrivate adds the private-profile
     * entry and, while isFollowing is false, blocks taps on highlights and private profile.
     */
    public boolean isPrivate, isFollowing, isVerified, hasStories;

    /**
     * Registered in onCreateView under the premium_state action and unregistered in onDestroyView,
     * so a purchase made while the sheet is open can hide the ad container at once.
     */
    private final BroadcastReceiver premiumReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshAds();
        }
    };

    private void refreshAds() {
        // The same premium test appears in fetchStories and the private-profile click: the
        // purchase flag must be set and the expiry, in epoch milliseconds, must lie strictly in
        // the future. An expiry equal to the current time counts as expired.
        if (AppDelegate.getPurchase().isPurchased() && AppDelegate.getPurchase().getExpiryTime() > System.currentTimeMillis()) {
            adContainer.setVisibility(View.GONE);
        } else {
            // Runs only for non-premium users. It fills the banner container and prefetches the
            // interstitial that fetchStories may show later.
            adManager.loadBanner(adContainer, "YOUR_BANNER_AD_UNIT_ID");
            adManager.loadInterstitial("YOUR_INTERSTITIAL_AD_UNIT_ID", new AdManager.AdLoadCallback() {
                @Override
                public void onAdFailedToLoad() {
                    interstitialAd = null;
                }

                @Override
                public void onAdLoaded(InterstitialAd ad) {
                    interstitialAd = ad;
                }
            });
        }
    }

    /**
     * Position 0 must be the blank header item, because the adapter treats index 0 as the header
     * whatever it holds. With hasStories false and isPrivate true, the list is header, user ID,
     * avatar, highlights, private profile, which makes five rows.
     */
    private void buildMenuItems() {
        // The no-argument item has a null type and title. It is never dispatched because
        // HeaderHolder sets no click listener.
        menuItems.add(new MenuItem());

        menuItems.add(new MenuItem(getString(R.string.user_id),
                R.drawable.ic_id,
                MenuType.USER_ID)
        );

        menuItems.add(new MenuItem(getString(R.string.avatar),
                R.drawable.ic_profile_search,
                MenuType.AVATAR)
        );

        if (hasStories) {
            menuItems.add(new MenuItem(getString(R.string.stories),
                    R.drawable.ic_story,
                    MenuType.STORIES)
            );
        }

        menuItems.add(new MenuItem(getString(R.string.highlight_stories),
                R.drawable.ic_highlights,
                MenuType.HIGHLIGHTS)
        );

        if (isPrivate) {
            menuItems.add(new MenuItem(getString(R.string.private_profile),
                    R.drawable.ic_lock,
                    MenuType.PRIVATE_PROFILE)
            );
        }
    }

    /**
     * Requests the profile picture and opens MediaActivity with a one-item list. The loading
     * dialog is shown before the post and dismissed first in every callback, so it closes on any
     * outcome.
     */
    private void fetchAvatar() {
        Dialog loadingDialog = DialogHelper.getInstance().createLoadingDialog(requireActivity(), getString(R.string.loading));
        loadingDialog.show();

        Map<String, String> params = new HashMap<>();
        params.put("user_id", userId);
        params.put("cookie", AppDelegate.getCookie());
        // The signature hashes the endpoint name, the user ID and the cookie concatenated in that
        // order. For user ID 42, the input is "avatar42" followed by the cookie, and the other
        // fetches use "highlights" or "story" as the prefix instead.
        params.put("sig", apiClient.sha256Salted("avatar" + userId + AppDelegate.getCookie()));

        apiClient.post("avatar", params, new ApiClient.ApiCallback() {
            @Override
            public void onResponse(String response) {
                loadingDialog.dismiss();
                // onResponse gives the same failure toast as onError, so only onJsonResponse leads
                // on to new screens.
                Toast.makeText(requireActivity(),
                        getString(R.string.unable_req),
                        Toast.LENGTH_SHORT
                ).show();
            }

            @Override
            public void onError() {
                loadingDialog.dismiss();
                Toast.makeText(requireActivity(),
                        getString(R.string.unable_req),
                        Toast.LENGTH_SHORT
                ).show();
            }

            @Override
            public void onJsonResponse(String response) throws JSONException {
                loadingDialog.dismiss();
                JSONObject jsonObject = new JSONObject(response);
                // getString throws JSONException when the avatar key is missing, leaving this
                // callback before any activity starts.
                String avatar = jsonObject.getString("avatar");

                ArrayList arrayList = new ArrayList();
                // The single item has an empty video link and uses the localized avatar label as
                // its caption.
                arrayList.add(new StoryItem(avatar, "", getString(R.string.avatar)));
                Intent intent = new Intent(requireActivity(), MediaActivity.class);
                intent.putExtra("username", username);
                intent.putExtra("avatar", avatarUrl);
                intent.putExtra("verified", isVerified);
                intent.putExtra("type", "avatar");
                intent.putParcelableArrayListExtra("datalist", arrayList);
                startActivity(intent);
            }
        });
    }

    /**
     * Follows the same loading-dialog, signing and callback pattern as fetchAvatar, but hands the
     * result to a HighlightSheet instead of an activity.
     */
    private void fetchHighlights() {
        Dialog loadingDialog = DialogHelper.getInstance().createLoadingDialog(requireActivity(), getString(R.string.loading));
        loadingDialog.show();

        Map<String, String> params = new HashMap<>();
        params.put("user_id", userId);
        params.put("cookie", AppDelegate.getCookie());
        params.put("sig", apiClient.sha256Salted("highlights" + userId + AppDelegate.getCookie()));

        apiClient.post("highlights", params, new ApiClient.ApiCallback() {
            @Override
            public void onResponse(String response) {
                loadingDialog.dismiss();
                Toast.makeText(requireActivity(),
                        getString(R.string.unable_req),
                        Toast.LENGTH_SHORT
                ).show();
            }

            @Override
            public void onError() {
                loadingDialog.dismiss();
                Toast.makeText(requireActivity(),
                        getString(R.string.unable_req),
                        Toast.LENGTH_SHORT
                ).show();
            }

            @Override
            public void onJsonResponse(String response) throws JSONException {
                loadingDialog.dismiss();
                JSONObject jsonObject = new JSONObject(response);
                JSONArray highlightsList = jsonObject.getJSONArray("highlights");
                // An empty array only shows a toast. A missing highlights key throws from
                // getJSONArray instead.
                if (highlightsList.length() == 0) {
                    Toast.makeText(requireActivity(),
                            getString(R.string.nothing_more_found),
                            Toast.LENGTH_SHORT
                    ).show();
                } else {
                    HighlightSheet highlightSheet = HighlightSheet.newInstance();
                    // The raw JSONArray is passed unchanged, so HighlightSheet parses the
                    // individual entries itself.
                    highlightSheet.highlights = highlightsList;
                    highlightSheet.avatarUrl = avatarUrl;
                    highlightSheet.username = username;
                    highlightSheet.verified = isVerified;
                    highlightSheet.show(getParentFragmentManager(), "highlightDialog");
                }
            }
        });
    }

    /**
     * Makes no request and only copies the profile identity into a new ProfileSheet. It is reached
     * only from the private-profile entry after the follow and premium checks.
     */
    private void showProfileSheet() {
        ProfileSheet profileSheet = ProfileSheet.newInstance();
        profileSheet.userId = userId;
        profileSheet.username = username;
        profileSheet.avatarUrl = avatarUrl;
        profileSheet.verified = isVerified;
        profileSheet.show(getParentFragmentManager(), "profileSheet");
    }

    /**
     * Fetches the current stories, builds one StoryItem per entry and opens MediaActivity.
     * Non-premium users are routed through an interstitial first.
     */
    private void fetchStories() {
        Dialog loadingDialog = DialogHelper.getInstance().createLoadingDialog(requireActivity(), getString(R.string.loading));
        loadingDialog.show();

        Map<String, String> params = new HashMap<>();
        params.put("user_id", userId);
        params.put("cookie", AppDelegate.getCookie());
        params.put("sig", apiClient.sha256Salted("story" + userId + AppDelegate.getCookie()));

        apiClient.post("story", params, new ApiClient.ApiCallback() {
            @Override
            public void onResponse(String response) {
                loadingDialog.dismiss();
                Toast.makeText(requireActivity(),
                        getString(R.string.unable_req),
                        Toast.LENGTH_SHORT
                ).show();
            }

            @Override
            public void onError() {
                loadingDialog.dismiss();
                Toast.makeText(requireActivity(),
                        getString(R.string.unable_req),
                        Toast.LENGTH_SHORT
                ).show();
            }

            @Override
            public void onJsonResponse(String response) throws JSONException {
                loadingDialog.dismiss();
                JSONObject jsonObject = new JSONObject(response);
                JSONArray storyList = jsonObject.getJSONArray("stories");
                if (storyList.length() == 0) {
                    Toast.makeText(requireActivity(),
                            getString(R.string.nothing_more_found),
                            Toast.LENGTH_SHORT
                    ).show();
                } else {
                    ArrayList arrayList = new ArrayList();
                    // Each entry must have image, video and timestamp keys, or getString or
                    // getLong throws. The timestamp becomes the item's caption through
                    // DialogHelper.formatTime.
                    for (int i = 0; i < storyList.length(); i++) {
                        String imagePreview = storyList.getJSONObject(i).getString("image");
                        String videoLink = storyList.getJSONObject(i).getString("video");
                        long sinceTimestamp = storyList.getJSONObject(i).getLong("timestamp");
                        String since = DialogHelper.getInstance().formatTime(requireActivity(), sinceTimestamp);
                        arrayList.add(new StoryItem(imagePreview, videoLink, since));
                    }

                    Intent intent = new Intent(requireActivity(), MediaActivity.class);
                    intent.putExtra("username", username);
                    intent.putExtra("avatar", avatarUrl);
                    intent.putExtra("verified", isVerified);
                    intent.putExtra("type", "story");
                    intent.putParcelableArrayListExtra("datalist", arrayList);

                    // Premium users open the viewer directly. Otherwise the intent is started in
                    // both onAdClosed and onAdFailed, so the viewer opens whether or not the ad
                    // appears.
                    if (AppDelegate.getPurchase().isPurchased() && AppDelegate.getPurchase().getExpiryTime() > System.currentTimeMillis()) {
                        startActivity(intent);
                    } else {
                        adManager.showInterstitial(interstitialAd, "YOUR_INTERSTITIAL_AD_UNIT_ID", new AdManager.AdRewardCallback() {
                            @Override
                            public void onAdClosed() {
                                startActivity(intent);
                            }

                            @Override
                            public void onAdShown() {
                                AdHelper.onAdShown(this);
                            }

                            @Override
                            public void onAdFailed() {
                                startActivity(intent);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Builds a confirmation message from user_id_is, the username, " — ", the ID, ". " and
     * want_to_copy. For username u1 and ID 42, the middle reads "u1 — 42. ".
     */
    private void copyUserId() {
        DialogHelper.getInstance().showConfirmDialog(requireActivity(),
                getString(R.string.user_id),
                getString(R.string.user_id_is) + username + " — " + userId + ". " + getString(R.string.want_to_copy),
                getString(R.string.cancel),
                getString(R.string.copy),
                false,
                new ActionSheet() {
                    @Override
                    public void onNegative() {
                        // Here onNegative places the plain-text ID on the clipboard under the
                        // label "User ID" and then confirms with a toast.
                        ClipboardManager clipboard = (ClipboardManager) requireActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("User ID", userId);
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(requireActivity(), getString(R.string.copied_success), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onPositive() {
                        SheetStateHelper.showSheet(this);
                    }
                }
        );
    }

    /**
     * Takes no arguments, so the caller must set the public fields on the returned instance before
     * showing it.
     */
    public static ProfileMenuSheet newInstance() {
        return new ProfileMenuSheet();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.sheet_profile_menu, container, false);
        recyclerView = view.findViewById(R.id.recyclerView);
        adContainer = view.findViewById(R.id.ad_container);

        // The list is created fresh on each view creation before it is filled, so recreating the
        // view does not append duplicate entries.
        menuItems = new ArrayList<>();
        apiClient = new ApiClient(requireActivity());
        adManager = new AdManager(requireActivity());

        // Must run after menuItems exists and before the adapter is attached, because the adapter
        // reads the list size.
        buildMenuItems();

        menuAdapter = new MenuAdapter(requireActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(menuAdapter);

        // Needs adContainer and adManager assigned above. The receiver registered next can call
        // this again at any time while the view exists.
        refreshAds();
        // Register for premium state events
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(premiumReceiver, new IntentFilter("premium_state"));
        return view;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView, so each created view registers the receiver
        // once and releases it here.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(premiumReceiver);
        super.onDestroyView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final BottomSheetDialog dialog =
                (BottomSheetDialog) super.onCreateDialog(savedInstanceState);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // design_bottom_sheet is the Material library's container inside
                // BottomSheetDialog. Expanding it and skipping the collapsed state makes the sheet
                // open at full height, and a downward drag hides it instead of stopping at the
                // peek height.
                FrameLayout sheet = dialog.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(sheet);
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is built, and onCreate runs before onCreateDialog.
        setStyle(STYLE_NO_FRAME, R.style.MiniBottomStyle2);
    }

    /**
     * The type drives both the click dispatch in MenuItemHolder and whether the pro badge is
     * shown.
     */
    private enum MenuType {
        USER_ID,
        AVATAR,
        STORIES,
        HIGHLIGHTS,
        PRIVATE_PROFILE
    }

    private class MenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final Activity activity;

        public MenuAdapter(Activity activity) {
            this.activity = activity;
        }

        private boolean isHeaderPosition(int position) {
            return position == 0;
        }

        @Override
        public int getItemCount() {
            return menuItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            if (isHeaderPosition(position)) {
                return 0;
            }
            return 1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof HeaderHolder) {
                HeaderHolder headerHolder = (HeaderHolder) holder;

                // The header binds from the fragment's fields rather than from the blank MenuItem
                // at position 0.
                Glide.with(activity)
                        .load(avatarUrl)
                        .into(headerHolder.profileImage);

                headerHolder.title.setText(username);
                if (isVerified) {
                    headerHolder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_verified, 0);
                } else {
                    // Clears the end drawable so a rebound holder does not keep an earlier
                    // verified icon.
                    headerHolder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
            } else {
                if (holder instanceof MenuItemHolder) {
                    MenuItemHolder menuItemHolder = (MenuItemHolder) holder;
                    MenuItem menuItem = menuItems.get(position);

                    menuItemHolder.title.setText(menuItem.getTitle());

                    // The vector drawable is resolved through AppCompatResources first, and Glide
                    // then sets it into the icon view.
                    Glide.with(activity)
                            .load(AppCompatResources.getDrawable(activity, menuItem.getIconRes()))
                            .into(menuItemHolder.icon);

                    // The pro badge marks exactly the highlights and private-profile entries.
                    if (menuItem.getType() == MenuType.HIGHLIGHTS || menuItem.getType() == MenuType.PRIVATE_PROFILE) {
                        menuItemHolder.proBadge.setVisibility(View.VISIBLE);
                    } else {
                        menuItemHolder.proBadge.setVisibility(View.GONE);
                    }
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_profile_header, parent, false);
                return new HeaderHolder(view);
            }
            if (viewType == 1) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_profile_menu, parent, false);
                return new MenuItemHolder(view);
            }
            return null;
        }

        private class MenuItemHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener {
            ImageView icon;
            TextView title;
            TextView proBadge;
            ConstraintLayout cellLayout;

            MenuItemHolder(View itemView) {
                super(itemView);

                icon = itemView.findViewById(R.id.imageView);
                title = itemView.findViewById(R.id.textView);
                proBadge = itemView.findViewById(R.id.proText);

                cellLayout = itemView.findViewById(R.id.cellLayout);

                // Only cellLayout receives clicks, not the whole item view.
                cellLayout.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // The adapter position indexes the same menuItems list that getItemCount counts,
                // so the entry matches the tapped row.
                int position = getAdapterPosition();
                MenuItem menuItem = menuItems.get(position);
                switch (menuItem.getType()) {
                    case USER_ID:
                        copyUserId();
                        break;
                    case AVATAR:
                        fetchAvatar();
                        break;
                    case STORIES:
                        fetchStories();
                        break;
                    case HIGHLIGHTS:
                        // A private profile the viewer does not follow only gets a toast, and the
                        // break skips the request.
                        if (isPrivate && !isFollowing) {
                            Toast.makeText(requireActivity(),
                                    requireActivity().getString(R.string.follow_private),
                                    Toast.LENGTH_SHORT
                            ).show();
                            break;
                        }

                        fetchHighlights();
                        break;
                    case PRIVATE_PROFILE:
                        if (isPrivate && !isFollowing) {
                            Toast.makeText(requireActivity(),
                                    requireActivity().getString(R.string.follow_private),
                                    Toast.LENGTH_SHORT
                            ).show();
                            break;
                        }

                        // Premium users see the ProfileSheet. Others get the premium dialog, where
                        // choosing to buy opens a SubscriptionSheet on the parent fragment
                        // manager.
                        if (AppDelegate.getPurchase().isPurchased() && AppDelegate.getPurchase().getExpiryTime() > System.currentTimeMillis()) {
                            showProfileSheet();
                        } else {
                            DialogHelper.getInstance().showPremiumDialog(requireActivity(), false, new PromptDialog() {

                                @Override
                                public void onBuyPremium() {
                                    SubscriptionSheet sheet = SubscriptionSheet.newInstance();
                                    sheet.show(getParentFragmentManager(), "shopSheet");
                                }

                                @Override
                                public void onDismiss() {
                                    app.sheets.DialogHelper.setupDialog(this);
                                }
                            });
                        }
                        break;
                }
            }
        }

        private class HeaderHolder extends RecyclerView.ViewHolder {
            CircleImageView profileImage;
            TextView title;

            HeaderHolder(View itemView) {
                super(itemView);

                profileImage = itemView.findViewById(R.id.profileImage);
                title = itemView.findViewById(R.id.textView);
            }
        }
    }

    /**
     * Each value is set once in the constructor and only read afterwards. The no-argument form
     * leaves the icon at 0 and the title and type null, which suits the header row only.
     */
    private static class MenuItem {
        private int iconRes;
        private String title;
        private MenuType type;


        public MenuItem() {
        }

        public MenuItem(String title, int iconRes, MenuType type) {
            this.title = title;
            this.iconRes = iconRes;
            this.type = type;
        }

        public int getIconRes() {
            return iconRes;
        }

        public MenuType getType() {
            return type;
        }

        public String getTitle() {
            return title;
        }
    }
}
