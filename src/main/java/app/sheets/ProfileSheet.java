/*
 * Fetches a list of media from the API for one id and shows it in a three-column grid under a
 * header; a tap on any cell opens the whole list in MediaActivity. The endpoint, idKey, listKey
 * and type fields, together with the overridable id() and bindHeader(), let a subclass reuse the
 * same load-and-show path, as ThreadSheet does. onCreateView builds the adapter over items and
 * then calls loadPosts. Its callbacks hide the progress bar, then either fill items and refresh
 * the adapter or show a toast.
 */
package app.sheets;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import in.callelin.storysaver.AppDelegate;
import in.callelin.storysaver.MediaActivity;
import in.callelin.storysaver.R;
import in.callelin.storysaver.utils.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bottom sheet with a user's posts (endpoint "posts") in a three-column grid under the user's
 * header. A tap opens the whole list in MediaActivity as posts. The public fields are set by
 * ProfileMenuSheet before the sheet is shown. ThreadSheet shows a chat thread's media the same way.
 */
public class ProfileSheet extends app.base.BaseSheet {

    public String userId;
    public String username;
    public String avatarUrl;
    public boolean verified;

    /** What to ask for: the endpoint, the id field it takes, the reply's list and the viewer type. */
    String endpoint = "posts", idKey = "user_id", listKey = "posts", type = "post";

    /**
     * The adapter holds this same list, so the list is changed in place and the adapter is
     * notified afterwards.
     */
    private final ArrayList<StoryItem> items = new ArrayList<>();
    private MediaGridAdapter adapter;
    private ProgressBar progressBar;
    private ApiClient apiClient;

    public static ProfileSheet newInstance() {
        return new ProfileSheet();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.sheet_media_grid, container, false);
        CircleImageView avatarView = root.findViewById(R.id.profileImage);
        TextView nameText = root.findViewById(R.id.nameText);
        TextView usernameText = root.findViewById(R.id.usernameText);
        progressBar = root.findViewById(R.id.progressBar);
        RecyclerView recyclerView = root.findViewById(R.id.recyclerView);

        Glide.with(this).load(avatarUrl).into(avatarView);
        bindHeader(nameText, usernameText);

        adapter = new MediaGridAdapter(items, this::openMedia);
        recyclerView.setLayoutManager(new GridLayoutManager(requireActivity(), 3));
        recyclerView.setAdapter(adapter);

        // Must exist before loadPosts, which uses it for both the signature and the request.
        apiClient = new ApiClient(requireActivity());
        loadPosts();
        return root;
    }

    /**
     * Value sent under idKey; a subclass returns its own id.
     */
    String id() {
        return userId;
    }

    void bindHeader(TextView nameText, TextView usernameText) {
        nameText.setText(username);
        // A drawable id of 0 means no icon, so only verified users get the badge at the end of the
        // name.
        nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, verified ? R.drawable.ic_verified : 0, 0);
        usernameText.setText(getString(R.string.posts));
    }

    private void loadPosts() {
        String id = id();
        String cookie = AppDelegate.getCookie();
        // Without a signed-in user there is nothing to ask for (and a null form value would throw).
        if (cookie == null || id == null) {
            progressBar.setVisibility(View.GONE);
            Toast.makeText(requireActivity(), getString(R.string.demo_not_support), Toast.LENGTH_SHORT).show();
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put(idKey, id);
        params.put("cookie", cookie);
        // Salted SHA-256 over endpoint, id and cookie joined in that order; e.g. endpoint posts,
        // id 42 and cookie c hash "posts42c".
        params.put("sig", apiClient.sha256Salted(endpoint + id + cookie));

        // Only onJsonResponse fills the grid; onResponse and onError both end in the error toast.
        apiClient.post(endpoint, params, new ApiClient.ApiCallback() {
            @Override
            public void onResponse(String response) {
                showError();
            }

            @Override
            public void onError() {
                showError();
            }

            @Override
            public void onJsonResponse(String response) throws JSONException {
                // The sheet may have been detached while the request ran; with no activity to
                // toast on, the reply is dropped.
                if (getActivity() == null) return;
                progressBar.setVisibility(View.GONE);
                JSONObject root = new JSONObject(response);
                // A missing listKey array or a bad entry throws JSONException out of this
                // callback.
                ArrayList<StoryItem> list = MediaGridAdapter.readMedia(getActivity(), root.getJSONArray(listKey));
                // An empty reply leaves any items already shown and only toasts.
                if (list.isEmpty()) {
                    Toast.makeText(getActivity(), getString(R.string.nothing_more_found), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Cleared and refilled rather than replaced, because the adapter keeps a reference
                // to this list.
                items.clear();
                items.addAll(list);
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void showError() {
        // Same detached check as in onJsonResponse.
        if (getActivity() == null) return;
        progressBar.setVisibility(View.GONE);
        Toast.makeText(getActivity(), getString(R.string.unable_req), Toast.LENGTH_SHORT).show();
    }

    /** MediaActivity starts at the first item, whichever cell was tapped. */
    private void openMedia() {
        Intent intent = new Intent(requireActivity(), MediaActivity.class);
        intent.putExtra("username", username);
        intent.putExtra("avatar", avatarUrl);
        intent.putExtra("verified", verified);
        intent.putExtra("type", type);
        // Passing items this way requires StoryItem to be Parcelable.
        intent.putParcelableArrayListExtra("datalist", items);
        startActivity(intent);
    }
}
