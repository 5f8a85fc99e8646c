/*
 * Shows a bottom sheet listing message threads and opens a ThreadSheet for the one tapped.
 * onCreateView wires the list and spinner, then calls loadThreads, which posts a signed request,
 * fills threads from the response and notifies InboxAdapter. Every request callback hides the
 * spinner, and each returns at once if the fragment has no activity by then. InboxHolder reads the
 * tapped thread from the same threads list and copies its fields onto a new ThreadSheet.
 */
package app.sheets;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import in.callelin.storysaver.AppDelegate;
import in.callelin.storysaver.R;
import in.callelin.storysaver.utils.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InboxSheet extends BottomSheetDialogFragment {

    private InboxAdapter adapter;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private ApiClient apiClient;
    /**
     * Initialized here so the adapter reports zero items until the first response arrives; the
     * shown code only clears and refills it.
     */
    private ArrayList<InboxThread> threads = new ArrayList<>();

    /**
     * Requests the inbox once per view creation. In demo mode with no user id or no cookie it
     * sends nothing and just hides the spinner with a toast. The signature covers the literal
     * "inbox" followed by the cookie, e.g. cookie c gives "inboxc".
     */
    private void loadThreads() {
        if (AppDelegate.isDemoMode() && (AppDelegate.getUserId() == null || AppDelegate.getCookie() == null)) {
            progressBar.setVisibility(View.GONE);
            Toast.makeText(getActivity(), requireActivity().getString(R.string.nothing_more_found), Toast.LENGTH_SHORT).show();
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("cookie", AppDelegate.getCookie());
        params.put("sig", apiClient.sha256Salted("inbox" + AppDelegate.getCookie()));


        apiClient.post("inbox", params, new ApiClient.ApiCallback() {
            @Override
            public void onResponse(String response) {
                // Each callback returns at once when getActivity() is null, so the spinner and toasts are
                // touched only when it is not.
                if (getActivity() == null) return;
                // A non-JSON response is treated the same as onError.
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getActivity(), requireActivity().getString(R.string.unable_req), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError() {
                if (getActivity() == null) return;
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getActivity(), requireActivity().getString(R.string.unable_req), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onJsonResponse(String response) throws JSONException {
                if (getActivity() == null) return;
                progressBar.setVisibility(View.GONE);
                // Clearing first makes a new result replace, rather than extend, what was listed
                // before.
                threads.clear();

                JSONObject root = new JSONObject(response);
                JSONArray threadsArray = root.getJSONArray("threads");

                // An empty array ends here with a toast.
                if (threadsArray.length() == 0) {
                    Toast.makeText(getActivity(), requireActivity().getString(R.string.nothing_more_found), Toast.LENGTH_SHORT).show();
                    return;
                }

                for (int i = 0; i < threadsArray.length(); i++) {
                    String id = threadsArray.getJSONObject(i).getString("id");
                    String username = threadsArray.getJSONObject(i).getString("username");
                    String avatar = threadsArray.getJSONObject(i).getString("avatar");
                    String title = threadsArray.getJSONObject(i).getString("title");
                    boolean is_group = threadsArray.getJSONObject(i).getBoolean("is_group");

                    InboxThread thread = new InboxThread(id, title, username, avatar, is_group);
                    threads.add(thread);
                }

                // One full refresh after all threads are added.
                adapter.notifyDataSetChanged();
            }
        });
    }

    public static InboxSheet newInstance() {
        return new InboxSheet();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sheet_inbox, container, false);
        recyclerView = view.findViewById(R.id.recyclerView);
        progressBar = view.findViewById(R.id.progressBar);
        apiClient = new ApiClient(getActivity());
        adapter = new InboxAdapter(getActivity());

        // Threads are listed top to bottom.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        // progressBar and the adapter are set above because the demo path and every callback of
        // loadThreads use them.
        loadThreads();
        return view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // On show the sheet opens fully expanded and, when dragged down, hides instead of stopping
        // at the collapsed height.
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
        // Set here, before the dialog exists, so the style takes effect.
        setStyle(BottomSheetDialogFragment.STYLE_NO_FRAME, R.style.MenuBottomStyle);
    }

    /**
     * Shows each thread's title and avatar; a tap opens its ThreadSheet.
     */
    private class InboxAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final Activity activity;

        public InboxAdapter(Activity activity) {
            this.activity = activity;
        }

        @Override
        public int getItemCount() {
            return threads.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            InboxHolder inboxHolder = (InboxHolder) holder;
            InboxThread inboxThread = threads.get(position);
            inboxHolder.titleView.setText(inboxThread.getTitle());
            // An empty avatar URL is replaced by the placeholder drawable; any other value is
            // loaded as a URL.
            com.bumptech.glide.Glide.with(activity)
                    .load(inboxThread.getAvatarUrl().isEmpty() ? androidx.appcompat.content.res.AppCompatResources.getDrawable(activity, R.drawable.ic_placeholder) : inboxThread.getAvatarUrl())
                    .into(inboxHolder.avatarView);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_inbox, parent, false);
            return new InboxHolder(view);
        }

        @Override
        public int getItemViewType(int position) {
            // Every position is its own view type, so holders are not shared between rows.
            return position;
        }

        private class InboxHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            ImageView avatarView;
            TextView titleView;
            ConstraintLayout cellLayout;

            InboxHolder(View itemView) {
                super(itemView);
                avatarView = itemView.findViewById(R.id.imageView);
                titleView = itemView.findViewById(R.id.textView);
                cellLayout = itemView.findViewById(R.id.cellLayout);

                // The whole cell takes the tap, not just the image.
                cellLayout.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                int position = getAdapterPosition();
                // NO_POSITION means the row is not currently bound to an item, e.g. during a
                // refresh, so the tap is ignored.
                if (position == RecyclerView.NO_POSITION) return;
                InboxThread thread = threads.get(position);

                // The thread's fields are set on the new sheet before it is shown. The
                // thread title becomes its name.
                ThreadSheet threadSheet = ThreadSheet.newInstance();
                threadSheet.threadId = thread.getId();
                threadSheet.username = thread.getUsername();
                threadSheet.avatarUrl = thread.getAvatarUrl();
                threadSheet.name = thread.getTitle();
                threadSheet.show(getParentFragmentManager(), "threadSheet");
            }
        }
    }

    /**
     * Holds the per-thread values the list shows and passes on to ThreadSheet.
     */
    private static class InboxThread {

        private final String id;
        private final String title;
        private final String username;
        private final String avatarUrl;

        private InboxThread(String id, String title, String username, String avatarUrl, boolean is_group) {
            this.id = id;
            this.title = title;
            this.username = username;
            this.avatarUrl = avatarUrl;
        }

        public String getAvatarUrl() {
            return avatarUrl;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getUsername() {
            return username;
        }
    }
}
