package app.sheets;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import in.callelin.storysaver.R;

/**
 * Bottom sheet showing a web page (e.g. the privacy policy) under a title. url and title are read
 * in onCreateView, so they must be set before the sheet is shown.
 */
public class WebSheet extends app.base.BaseSheet {

    public String url;
    public String title;

    public static WebSheet newInstance() {
        return new WebSheet();
    }

    @Override
    protected void onShown(BottomSheetBehavior<FrameLayout> behavior) {
        super.onShown(behavior);
        // Scrolling the page must not drag the sheet; back or a tap outside closes it.
        behavior.setDraggable(false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.sheet_web, container, false);
        TextView titleText = root.findViewById(R.id.toolbarText);
        titleText.setText(title);

        WebView webView = root.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open inside the sheet instead of in a browser.
        webView.setWebViewClient(new WebViewClient());
        if (url != null) webView.loadUrl(url);
        return root;
    }
}
