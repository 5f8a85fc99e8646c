/*
 * Shows a static bottom sheet with the app logo, built from the sheet_security layout. The sheet
 * has no frame and opens fully expanded.
 */
package app.sheets;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import in.callelin.storysaver.R;

import androidx.appcompat.content.res.AppCompatResources;

public class SecuritySheet extends BottomSheetDialogFragment {

    public static SecuritySheet newInstance() {
        return new SecuritySheet();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sheet_security, container, false);
        // Glide loads the drawable asynchronously into the layout's image view.
        Glide.with(requireActivity()).load(AppCompatResources.getDrawable(requireActivity(), R.drawable.storysaver_logo))
                .into((ImageView) view.findViewById(R.id.imageView));
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        BottomSheetDialog bsDialog = (BottomSheetDialog) dialog;
        // The bottom sheet view is only available after the dialog is shown. Skipping the
        // collapsed state opens it at full height and dismisses it when dragged down.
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run in onCreate, before onCreateDialog, for the style to reach the dialog.
        setStyle(BottomSheetDialogFragment.STYLE_NO_FRAME, R.style.MenuBottomStyle);
    }

}
