/*
 * Shows a bottom sheet where the user types or receives a link, posts it with the sheet's type and
 * the stored cookie to the "post" endpoint, and opens MediaActivity with the returned posts.
 * onCreateView binds the views and the ApiClient that submit and requestPosts use, so neither
 * works before the view exists. submit cleans the text and checks demo-mode credentials.
 * requestPosts then disables input, shows the progress bar and sends the signed request. Each of
 * the three ApiClient callbacks restores the controls, and only onJsonResponse parses the reply
 * and starts the next screen.
 */
package app.sheets;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import in.callelin.storysaver.AppDelegate;
import in.callelin.storysaver.MediaActivity;
import in.callelin.storysaver.R;
import in.callelin.storysaver.utils.ApiClient;

import helpers.DialogHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchSheet extends com.google.android.material.bottomsheet.BottomSheetDialogFragment implements View.OnClickListener {

    private TextView titleText;
    private EditText urlInput;
    private Button fetchButton;
    private ImageButton clearButton;
    private ProgressBar progressBar;
    /**
     * Copied into the title view once in onCreateView, so it must be set before the view is
     * created; null leaves the view empty.
     */
    public String title;
    /**
     * Sent as a decimal string in the type parameter and also folded into the signature base.
     */
    public int type;
    /**
     * A link to fetch at once (ReceiverActivity): filled in and submitted in onCreateView; the
     * sheet closes after the reply.
     */
    public String url;

    /**
     * Created in onCreateView, so any request must come after the view exists.
     */
    private ApiClient apiClient;

    public FetchSheet() {
        // Required empty public constructor
    }

    public static FetchSheet newInstance() {
        return new FetchSheet();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final com.google.android.material.bottomsheet.BottomSheetDialog dialog = (com.google.android.material.bottomsheet.BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // On show, forces the sheet fully expanded and skips the collapsed state, so it opens at
        // full height and a downward drag hides it instead of half-collapsing.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        return dialog;
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id: the fetch button submits, and the clear button only empties the
        // input.
        if (view.getId() == fetchButton.getId()) {
            submit();
        } else if (view.getId() == clearButton.getId()) {
            urlInput.getText().clear();
        }
    }

    private void submit() {
        // Trims the ends and removes every plain space inside, so " a b " becomes "ab"; tabs or
        // other whitespace inside the text stay.
        String url = urlInput.getText().toString().trim().replaceAll(" ", "");
        // An input that is empty after cleaning only shows a toast and no request is sent.
        if (url.length() == 0) {
            Toast.makeText(requireActivity(), requireActivity().getString(R.string.pls_valid_url), Toast.LENGTH_SHORT).show();
        } else {
            // In demo mode a request needs both a user id and a cookie; if either is null it stops
            // here with a toast.
            if (AppDelegate.isDemoMode()) {
                if (AppDelegate.getUserId() == null || AppDelegate.getCookie() == null) {
                    Toast.makeText(requireActivity(), requireActivity().getString(R.string.demo_not_support), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            requestPosts(url);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.sheet_fetch, container, false);

        titleText = root.findViewById(R.id.textView);
        urlInput = root.findViewById(R.id.editText);
        fetchButton = root.findViewById(R.id.button);
        clearButton = root.findViewById(R.id.imageButton);
        progressBar = root.findViewById(R.id.progressBar);
        titleText.setText(title);
        fetchButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        // Must be built before the url check below, because an auto-submit reaches requestPosts,
        // which uses it.
        apiClient = new ApiClient(getActivity());
        urlInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Only the Done action submits; returning false for any other action leaves it to
                // the default handling.
                if (i == EditorInfo.IME_ACTION_DONE) {
                    submit();
                    return true;
                }
                return false;
            }
        });
        // Runs after every view and listener is bound, so the auto-submit finds a ready sheet; it
        // runs each time this instance's view is created while url is set.
        if (url != null) { urlInput.setText(url); submit(); }
        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The frameless style must be set here, because the dialog that onCreateDialog builds is
        // created after onCreate.
        setStyle(STYLE_NO_FRAME, R.style.MiniBottomStyle);
    }

    private void requestPosts(String url) {
        // Locks the input and swaps the button for the spinner until a callback restores them, so
        // the button cannot start a second request meanwhile.
        urlInput.setEnabled(false);
        fetchButton.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        Map<String, String> params = new HashMap<>();
        params.put("url", url);
        params.put("type", String.valueOf(type));
        // Outside demo mode the cookie is not checked, so it may be null here; HashMap accepts the
        // null value.
        params.put("cookie", AppDelegate.getCookie());

        // Joins endpoint name, url, type and cookie with no separators, e.g. url "a", type 2,
        // cookie "c" gives "posta2c"; a null cookie appends the text "null".
        String base = "post" + url + type + AppDelegate.getCookie();

        // The signature is computed by apiClient from that base and added next to the same values
        // it covers.
        String sig = apiClient.sha256Salted(base);

        params.put("sig", sig);

        // Each callback returns early when getActivity() is null, before touching any view.
        apiClient.post("post", params, new ApiClient.ApiCallback() {
            @Override
            public void onResponse(String response) {
                if (getActivity() == null) return;
                urlInput.setEnabled(true);
                fetchButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                // With a preset url the sheet closes on any reply; state loss is allowed because
                // the reply can arrive after the fragment's state was saved.
                if (FetchSheet.this.url != null) dismissAllowingStateLoss();
                // A plain-text reply is treated like a failure and shows the same message as
                // onError.
                Toast.makeText(getActivity(), getActivity().getString(R.string.unable_req), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError() {
                if (getActivity() == null) return;
                urlInput.setEnabled(true);
                fetchButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                if (FetchSheet.this.url != null) dismissAllowingStateLoss();
                Toast.makeText(getActivity(), getActivity().getString(R.string.unable_req), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onJsonResponse(String response) throws JSONException {
                if (getActivity() == null) return;
                urlInput.setEnabled(true);
                fetchButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                if (FetchSheet.this.url != null) dismissAllowingStateLoss();
                // Parsing happens after the controls are restored, so a malformed reply still
                // leaves the sheet usable; the JSONException propagates out of this method.
                JSONObject responseJson = new JSONObject(response);
                JSONArray posts = responseJson.getJSONArray("post");
                // An empty post array ends with a toast and opens nothing.
                if (posts.length() == 0) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.nothing_more_found), Toast.LENGTH_SHORT).show();
                    return;
                }
                ArrayList<StoryItem> dataList = new ArrayList<>();

                // Each entry needs image, video and timestamp; a missing key makes getString or
                // getLong throw, and no screen opens.
                for (int i = 0; i < posts.length(); i++) {
                    String photo = posts.getJSONObject(i).getString("image");
                    String video = posts.getJSONObject(i).getString("video");
                    long time = posts.getJSONObject(i).getLong("timestamp");
                    // The timestamp is turned into a display string by DialogHelper and stored
                    // with the photo and video.
                    String ago = DialogHelper.getInstance().formatTime(requireActivity(), time);

                    StoryItem item = new StoryItem(photo, video, ago);
                    dataList.add(item);
                }

                Intent intent = new Intent(getActivity(), MediaActivity.class);
                // These profile fields are read only after the loop, so a missing one also aborts
                // before startActivity.
                String username = responseJson.getString("username");
                String avatar = responseJson.getString("avatar");
                boolean verified = responseJson.getBoolean("is_verified");
                intent.putExtra("username", username);
                intent.putExtra("avatar", avatar);
                intent.putExtra("verified", verified);
                intent.putExtra("type", "post");
                // Passed as a parcelable list extra, which requires StoryItem to be Parcelable.
                intent.putParcelableArrayListExtra("datalist", dataList);

                startActivity(intent);
            }
        });
    }
}
