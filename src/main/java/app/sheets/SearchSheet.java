/*
 * Shows a full-height bottom sheet where the user types a username, sends it to the "search"
 * endpoint through ApiClient, and lists the matching accounts. The view setup in onCreateView
 * creates the views, the results list, the adapter and the client that search and its callbacks
 * later use. Clicking the button normalises the text, checks demo mode, and only then calls
 * search. The JSON reply refills the users list that the adapter reads directly. Tapping a row
 * opens a profile sheet filled with that row's data.
 */
package app.sheets;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import de.hdodenhof.circleimageview.CircleImageView;

import in.callelin.storysaver.AppDelegate;
import in.callelin.storysaver.ProfileMenuSheet;
import in.callelin.storysaver.R;
import in.callelin.storysaver.utils.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchSheet extends BottomSheetDialogFragment implements View.OnClickListener {

    private EditText queryField;
    private ImageButton searchButton;
    private ProgressBar progressBar;
    private RecyclerView resultList;

    /**
     * Owned by the sheet and read by UserAdapter without a copy, so each change must be followed
     * by an adapter notification.
     */
    private ArrayList<UserItem> users;
    private UserAdapter adapter;
    private ApiClient apiClient;

    public static SearchSheet newInstance() {
        return new SearchSheet();
    }

    /**
     * Hides the button and shows the spinner until one callback restores them. The request carries
     * the query, the stored cookie, and a signature that ApiClient.sha256Salted computes over
     * "search", then the query, then the cookie, concatenated in that order.
     */
    private void search(String query) {
        searchButton.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        Map<String, String> args = new HashMap<>();
        args.put("query", query);
        args.put("cookie", AppDelegate.getCookie());
        args.put("sig", apiClient.sha256Salted("search" + query + AppDelegate.getCookie()));
        apiClient.post("search", args, new ApiClient.ApiCallback() {
            @Override
            public void onResponse(String resp) {
                searchButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                Toast.makeText(requireActivity(), requireActivity().getString(R.string.unable_req), Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onError() {
                searchButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                Toast.makeText(requireActivity(), requireActivity().getString(R.string.unable_req), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onJsonResponse(String response) throws JSONException {
                searchButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                // The list is cleared before parsing, so each search replaces the earlier results
                // instead of adding to them.
                users.clear();
                JSONArray usersData = new JSONObject(response).getJSONArray("users");
                // Every key is read with a getter that throws JSONException when the key is absent
                // or has the wrong type. That exception leaves this callback before
                // notifyDataSetChanged runs.
                for (int i = 0; i < usersData.length(); ++i) {
                    String id = usersData.getJSONObject(i).getString("id");
                    String username = usersData.getJSONObject(i).getString("username");
                    String avatarUrl = usersData.getJSONObject(i).getString("avatar");
                    boolean isPrivate = usersData.getJSONObject(i).getBoolean("is_private");
                    boolean isVerified = usersData.getJSONObject(i).getBoolean("is_verified");
                    boolean hasFollowed = usersData.getJSONObject(i).getBoolean("has_followed");
                    boolean hasStory = usersData.getJSONObject(i).getBoolean("has_story");
                    UserItem user = new UserItem(id, username, avatarUrl, isPrivate, isVerified, hasFollowed, hasStory);
                    users.add(user);
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sheet_search, container, false);
        queryField = view.findViewById(R.id.editText);
        searchButton = view.findViewById(R.id.searchBtn);
        progressBar = view.findViewById(R.id.progressBar);
        resultList = view.findViewById(R.id.recyclerView);

        // Created here rather than at construction, so search must not run before the view exists.
        // The button is only wired below, which keeps that order.
        users = new ArrayList<>();
        apiClient = new ApiClient(requireActivity());

        searchButton.setOnClickListener(this);

        adapter = new UserAdapter(requireActivity());
        resultList.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        resultList.setAdapter(adapter);
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        BottomSheetDialog bsDialog = (BottomSheetDialog) dialog;
        // The bottom sheet view exists only once the dialog is shown, so its behavior is set up in
        // the show listener. Skipping the collapsed state makes the sheet open fully and go
        // straight to hidden when dragged down.
        bsDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                FrameLayout bottomSheet = bsDialog.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        return dialog;
    }
    
    @Override
    public void onClick(View view) {
        if (view.getId() == searchButton.getId()) {
            // Normalises the input, so "  John Doe " becomes "johndoe". Only plain spaces are
            // removed; other whitespace inside the text stays.
            String text = queryField.getText().toString().trim().toLowerCase().replaceAll(" ", "");
            // In demo mode the search is refused only when the user id or the cookie is missing.
            if (text.length() == 0)
                Toast.makeText(requireActivity(), requireActivity().getString(R.string.type_username), Toast.LENGTH_SHORT).show();
            else if (AppDelegate.isDemoMode() && (AppDelegate.getUserId() == null || AppDelegate.getCookie() == null))
                Toast.makeText(requireActivity(), requireActivity().getString(R.string.demo_not_support), Toast.LENGTH_SHORT).show();
            else
                search(text);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate because the style must be in place before onCreateDialog builds the
        // dialog.
        setStyle(BottomSheetDialogFragment.STYLE_NO_FRAME, R.style.MenuBottomStyle);
    }

    /**
     * Immutable snapshot of one search result as parsed from the reply.
     */
    private static class UserItem {
        private final String id;
        private final String username;
        private final String avatarUrl;
        private final boolean isPrivate;
        private final boolean isVerified;
        private final boolean hasFollowed;
        private final boolean hasStory;

        public UserItem(String id, String username, String avatarUrl, boolean isPrivate, boolean isVerified, boolean hasFollowed, boolean hasStory) {
            this.id = id;
            this.username = username;
            this.avatarUrl = avatarUrl;
            this.isPrivate = isPrivate;
            this.isVerified = isVerified;
            this.hasFollowed = hasFollowed;
            this.hasStory = hasStory;
        }

        public String getAvatarUrl() {
            return avatarUrl;
        }

        public String getId() {
            return id;
        }

        public String getUsername() {
            return username;
        }

        public boolean getHasFollowed() {
            return hasFollowed;
        }

        public boolean getHasStory() {
            return hasStory;
        }

        public boolean isPrivate() {
            return isPrivate;
        }

        public boolean isVerified() {
            return isVerified;
        }
    }

    private class UserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final Activity activity;

        public UserAdapter(Activity activity) {
            this.activity = activity;
        }

        @Override
        public int getItemCount() {
            return SearchSheet.this.users.size();
        }

        /**
         * Returning the position gives each row its own view type. RecyclerView only reuses a
         * holder for a matching type, so holders are not shared across positions.
         */
        @Override
        public int getItemViewType(int pos) {
            return pos;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder vh, int pos) {
            UserViewHolder uvh = (UserViewHolder) vh;
            UserItem user = SearchSheet.this.users.get(pos);
            uvh.usernameText.setText(user.getUsername());
            // Loads the avatar through Glide, tied to the hosting activity's lifecycle.
            Glide.with(activity).load(user.getAvatarUrl()).into(uvh.avatar);
            // Both branches set the visibility and the drawable, so a bound holder never keeps a
            // previous user's state.
            if (user.isPrivate()) uvh.privateCard.setVisibility(View.VISIBLE);
            else uvh.privateCard.setVisibility(View.GONE);

            if (user.isVerified()) uvh.usernameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_verified, 0);
            else uvh.usernameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int pos) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_search, parent, false);
            return new UserViewHolder(view);
        }

        private class UserViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            CircleImageView avatar;
            CardView privateCard;
            TextView usernameText;
            ConstraintLayout cellLayout;

            UserViewHolder(View itemView) {
                super(itemView);
                avatar = itemView.findViewById(R.id.imageView);
                privateCard = itemView.findViewById(R.id.privateCard);
                usernameText = itemView.findViewById(R.id.textView);
                cellLayout = itemView.findViewById(R.id.cellLayout);
                cellLayout.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // The position can be NO_POSITION while an update is pending, for example just
                // after notifyDataSetChanged. Such clicks are ignored.
                int pos = getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                final UserItem user = users.get(pos);
                // The public fields are filled before show so the new sheet has them when it
                // builds its view. It is shown on the parent fragment manager, so it opens next to
                // this sheet rather than inside it.
                ProfileMenuSheet bottomSheet = ProfileMenuSheet.newInstance();
                bottomSheet.userId = user.getId();
                bottomSheet.username = user.getUsername();
                bottomSheet.avatarUrl = user.getAvatarUrl();
                bottomSheet.isPrivate = user.isPrivate();
                bottomSheet.isVerified = user.isVerified();
                bottomSheet.isFollowing = user.getHasFollowed();
                bottomSheet.hasStories = user.getHasStory();
                bottomSheet.show(SearchSheet.this.getParentFragmentManager(), "profileMenuSheet");
            }
        }
    }

}
