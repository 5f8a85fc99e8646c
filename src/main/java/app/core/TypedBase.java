/*
 * Bottom sheet fragment base that opens frameless in MenuBottomStyle and fully expanded. onCreate
 * picks the style, and onCreateDialog hooks the dialog's show event. Each time the sheet shows,
 * its BottomSheetBehavior is passed to onShown, which subclasses may override after calling super.
 */
package app.core;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import in.callelin.storysaver.R;

/**
 * Bottom sheet base carrying a state type parameter (unused here): MenuBottomStyle, opened fully
 * expanded when shown.
 */
public abstract class TypedBase<T> extends BottomSheetDialogFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before onCreateDialog builds the dialog, or the style is not
        // applied.
        setStyle(STYLE_NO_FRAME, R.style.MenuBottomStyle);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(dialogInterface -> {
            // Looked up at show time, after the fragment's view has been placed inside the sheet's
            // container.
            FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
            onShown(BottomSheetBehavior.from(bottomSheet));
        });
        return dialog;
    }

    /** Runs each time the sheet shows; expands it fully. */
    protected void onShown(BottomSheetBehavior<FrameLayout> behavior) {
        // With the collapsed state skipped, dragging the sheet down hides it instead of stopping
        // at a peek height.
        behavior.setSkipCollapsed(true);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }
}
