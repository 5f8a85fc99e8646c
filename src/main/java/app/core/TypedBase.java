package app.core;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Bottom sheet base carrying a state type parameter (unused here).
 */
public abstract class TypedBase<T> extends BottomSheetDialogFragment {
}
