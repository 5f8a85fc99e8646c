/*
 * Shows a bottom sheet with a profile header and a horizontal row of highlight covers, and opens
 * the stories of a tapped highlight in MediaActivity. The caller fills avatarUrl, username,
 * verified and highlights before the view is created. onCreateView then builds the header, parses
 * highlights into highlightList and attaches HighlightAdapter. A tap calls loadStories directly
 * when a purchase is active and unexpired. Otherwise it goes through a premium dialog whose
 * rewarded-ad path reaches loadStories only on completion. loadStories posts a signed request,
 * turns the returned stories into StoryItem objects and hands them to MediaActivity, while the
 * shared loading flag blocks further taps.
 */
package app.sheets;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import de.hdodenhof.circleimageview.CircleImageView;

import in.callelin.storysaver.AppDelegate;
import in.callelin.storysaver.MediaActivity;
import in.callelin.storysaver.R;
import in.callelin.storysaver.utils.ApiClient;
import in.callelin.storysaver.utils.InstaLoadingView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HighlightSheet extends BottomSheetDialogFragment {

    /**
     * Created in onCreateView and used both to load the rewarded ad there and to show it later
     * from a tap, so taps rely on the view having been created first.
     */
    helpers.AdManager adManager;
    /**
     * avatarUrl, username and verified are read by onCreateView for the header and passed on again
     * as extras by loadStories, so the caller sets them before the sheet is shown.
     */
    public String avatarUrl;
    public String username;
    public boolean verified;
    /**
     * Raw highlight entries, each needing id, title and cover strings; parseHighlights reads it
     * once in onCreateView, and if it is null the parse fails inside its try and the row stays
     * empty.
     */
    public JSONArray highlights;
    private RecyclerView recyclerView;
    private ApiClient apiClient;
    private HighlightAdapter adapter;
    /**
     * Backing list of the adapter, filled once by parseHighlights; adapter positions index
     * straight into it.
     */
    ArrayList<HighlightItem> highlightList;
    /**
     * True from the start of a loadStories request until any of its callbacks runs; taps on every
     * cover are refused while it is set, so only one request is in flight at a time.
     */
    private boolean loading = false;
    /**
     * Stays null until the ad load callback delivers one. It also stays null when no ad is loaded
     * because a purchase is active, so showRewarded can receive null.
     */
    com.google.android.gms.ads.rewarded.RewardedAd rewardedAd;

    /**
     * Fetches the stories of one highlight and opens them. The signature is sha256Salted over the
     * literal "highlight", the id and the cookie joined with nothing between, e.g. id 17 and
     * cookie c give "highlight17c". The tapped view shows LOADING until a callback resets it to
     * UNCLICKED.
     */
    final void loadStories(InstaLoadingView instaView, HighlightItem highlightItem) {
        loading = true;
        instaView.setStatus(InstaLoadingView.LoadingState.LOADING);

        Map<String, String> params = new HashMap<>();
        params.put("highlight_id", highlightItem.getId());
        params.put("cookie", AppDelegate.getCookie());
        params.put("sig", apiClient.sha256Salted("highlight" + highlightItem.getId() + AppDelegate.getCookie()));

        apiClient.post("highlight", params, new ApiClient.ApiCallback() {
            @Override
            public void onResponse(String response) {
                // A plain onResponse is handled as a failure, exactly like onError: the flag and
                // view are reset and an error toast is shown.
                loading = false;
                instaView.setStatus(InstaLoadingView.LoadingState.UNCLICKED);
                Toast.makeText(requireActivity(), requireActivity().getString(R.string.unable_req), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError() {
                loading = false;
                instaView.setStatus(InstaLoadingView.LoadingState.UNCLICKED);
                Toast.makeText(requireActivity(), requireActivity().getString(R.string.unable_req), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onJsonResponse(String response) throws JSONException {
                // The flag and view are reset before parsing, so a JSONException thrown below
                // still leaves the covers clickable again.
                loading = false;
                instaView.setStatus(InstaLoadingView.LoadingState.UNCLICKED);

                JSONObject root = new JSONObject(response);
                JSONArray storiesArray =   root.getJSONArray("stories");

                // An empty list opens nothing; only a toast is shown.
                if (storiesArray.length() == 0) {
                    Toast.makeText(requireActivity(), requireActivity().getString(R.string.nothing_more_found), Toast.LENGTH_SHORT).show();
                    return;
                }

                ArrayList<StoryItem> stories = new ArrayList<>();

                for (int i = 0; i < storiesArray.length(); i++) {
                    String image = storiesArray.getJSONObject(i).getString("image");
                    String video = storiesArray.getJSONObject(i).getString("video");
                    // The timestamp arrives as milliseconds but is stored in StoryItem only as the
                    // string formatTime returns, so MediaActivity receives display text, not a
                    // number.
                    long milliseconds = storiesArray.getJSONObject(i).getLong("timestamp");
                    String time = helpers.DialogHelper.getInstance().formatTime(requireActivity(), milliseconds);
                    stories.add(new StoryItem(image, video, time));
                }

                Intent intent = new Intent(requireActivity(), MediaActivity.class);
                intent.putExtra("username", username);
                intent.putExtra("avatar", avatarUrl);
                intent.putExtra("verified", verified);
                intent.putExtra("type", "story");
                // The list travels as parcelable extras, which is why StoryItem implements
                // Parcelable; the type "story" is passed alongside it.
                intent.putParcelableArrayListExtra("datalist", stories);
                startActivity(intent);
            }
        });
    }

    /**
     * Takes no arguments; the public fields are set on the returned instance instead.
     */
    public static HighlightSheet newInstance() {
        return new HighlightSheet();
    }

    /**
     * Appends one HighlightItem per entry, in order. Any missing key or bad entry ends the loop
     * with a printed stack trace but keeps the items added before it, e.g. a failure at entry 3
     * keeps entries 0 to 2.
     */
    private void parseHighlights() {
        try {
            for (int i = 0; i < highlights.length(); i++) {
                String id = highlights.getJSONObject(i).getString("id");
                String title = highlights.getJSONObject(i).getString("title");
                String cover = highlights.getJSONObject(i).getString("cover");
                highlightList.add(new HighlightItem(id, title, cover));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sheet_highlight, container, false);
        adManager = new helpers.AdManager(requireActivity());

        recyclerView = view.findViewById(R.id.recyclerView);

        View headerView = view.findViewById(R.id.headerView);
        CircleImageView avatarView = headerView.findViewById(R.id.profileImage);
        TextView nameText = headerView.findViewById(R.id.textView);

        com.bumptech.glide.Glide.with(requireActivity())
                .load(avatarUrl)
                .into(avatarView);

        nameText.setText(username);
        if (verified)
            nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_verified, 0);
        else
            nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        // highlightList must exist before parseHighlights fills it and before the adapter is
        // attached and asks for its size.
        apiClient = new ApiClient(requireActivity());
        highlightList = new ArrayList<>();
        adapter = new HighlightAdapter(requireActivity());
        parseHighlights();

        // Covers run left to right in a single row.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
        recyclerView.setAdapter(adapter);

        // Ads are loaded only when there is no active purchase
        if (!AppDelegate.getPurchase().isPurchased() || AppDelegate.getPurchase().getExpiryTime() < System.currentTimeMillis()) {
            // A loaded ad is kept in rewardedAd for a later tap; a failed load sets it back to
            // null.
            adManager.loadRewarded("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", new helpers.AdManager.AdLoadListener() {
                @Override
                public void onAdFailedToLoad() {
                    rewardedAd = null;
                }

                @Override
                public void onAdLoaded(com.google.android.gms.ads.rewarded.RewardedAd ad) {
                    rewardedAd = ad;
                }
            });
        }
        return view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // When the dialog is shown its sheet container opens fully expanded, and skipCollapsed
        // makes a downward drag hide it instead of stopping at the collapsed height.
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState); dialog.setOnShowListener(dialogInterface -> {
            FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setSkipCollapsed(true);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        });
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is set in onCreate because DialogFragment applies it when the dialog is
        // created, which happens later.
        setStyle(BottomSheetDialogFragment.STYLE_NO_FRAME, R.style.MiniBottomStyle2);
    }

    /**
     * Binds highlightList to cover views; each tap is routed through the purchase gate in
     * HighlightHolder.
     */
    class HighlightAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final Activity activity;

        public HighlightAdapter(Activity activity) {
            this.activity = activity;
        }

        @Override
        public int getItemCount() {
            return highlightList.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            HighlightHolder highlightHolder = (HighlightHolder) holder;
            HighlightItem highlightItem = highlightList.get(position);
            // The highlight title goes under the cover, and Glide loads the cover image into the
            // InstaLoadingView.
            highlightHolder.usernameText.setText(highlightItem.getTitle());

            com.bumptech.glide.Glide.with(activity)
                    .load(highlightItem.getCover())
                    .into(highlightHolder.avatarView);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_tray_highlight, parent, false);
            return new HighlightHolder(view);
        }

        @Override
        public int getItemViewType(int position) {
            // Each position is its own view type, so a holder is only reused for the same
            // position.
            return position;
        }

        class HighlightHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            InstaLoadingView avatarView;
            TextView usernameText;

            HighlightHolder(View itemView) {
                super(itemView);
                usernameText = itemView.findViewById(R.id.usernameText);
                avatarView = itemView.findViewById(R.id.instaView);
                // The holder listens on the cover view itself, so v in onClick is that
                // InstaLoadingView, which loadStories then switches between states.
                avatarView.setOnClickListener(this);
                avatarView.setStatus(InstaLoadingView.LoadingState.UNCLICKED);
            }

            @Override
            public void onClick(View v) {
                int position = getAdapterPosition();

                // Checked first so a second tap during a request neither opens the premium dialog
                // nor starts another request.
                if (loading) {
                    Toast.makeText(activity, requireActivity().getString(R.string.loading), Toast.LENGTH_SHORT).show();
                    return;
                }

                // A purchase counts only while its expiry time is after now; then stories load
                // with no ad.
                if (AppDelegate.getPurchase().isPurchased() && AppDelegate.getPurchase().getExpiryTime() > System.currentTimeMillis()) {
                    HighlightItem highlightItem = highlightList.get(position);
                    loadStories((InstaLoadingView) v, highlightItem);
                } else {
                    // Without one, the premium dialog offers either buying, which opens
                    // SubscriptionSheet, or watching a rewarded ad.
                    helpers.DialogHelper.getInstance().showPremiumDialog(requireActivity(), true, new PromptDialog() {
                        @Override
                        public void onBuyPremium() {
                            SubscriptionSheet.newInstance().show(getParentFragmentManager(), "shopSheet");
                        }

                        @Override
                        public void onWatchAd() {
                            // onAdCompleted is the only path that loads stories after the gate. A
                            // failure shows a toast, and a dismissal alone loads nothing.
                            adManager.showRewarded(rewardedAd, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", new helpers.AdManager.AdRewardCallback() {
                                @Override
                                public void onAdFailed() {
                                    Toast.makeText(requireActivity(), requireActivity().getString(R.string.unable_req), Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onAdClosed() {
                                    helpers.AdHelper.handleDismiss(this);
                                }

                                @Override
                                public void onAdCompleted() {
                                    // position was captured when the tap happened and is reused
                                    // here after the ad finishes.
                                    HighlightItem highlightItem = highlightList.get(position);
                                    loadStories((InstaLoadingView) v, highlightItem);
                                }
                            });
                        }
                    });
                }
            }
        }
    }

    /**
     * Immutable holder of one highlight's id, title and cover; the id feeds both the request and
     * its signature in loadStories.
     */
    static class HighlightItem {

        private final String id;
        private final String title;
        private final String cover;

        public HighlightItem(String id, String title, String cover) {
            this.id = id;
            this.title = title;
            this.cover = cover;
        }

        public String getCover() {
            return cover;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }
    }


}
