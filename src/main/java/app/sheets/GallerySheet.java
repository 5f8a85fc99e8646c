/*
 * Shows a two-column bottom sheet grid of the photos and videos in one folder and opens
 * PreviewSheet on the tapped item. The caller sets folderPath and title before showing it.
 * onCreateView reads both and loads the matching files on the main thread with loadFiles, then
 * notifies the adapter. The adapter and the click handler read the same files list, and a click
 * hands that list, the position and the title to PreviewSheet.
 */
package app.sheets;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import in.callelin.storysaver.R;

import java.io.File;
import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link GallerySheet#newInstance} factory method to
 * create an instance of this fragment.
 */
public class GallerySheet extends com.google.android.material.bottomsheet.BottomSheetDialogFragment {

    private TextView toolbarText;
    private RecyclerView recyclerView;
    private GalleryAdapter adapter;

    /**
     * Assigned in onCreateView and read by the adapter for both the item count and binding.
     */
    ArrayList<File> files;

    /**
     * Must be set before the view is created; a null value makes new File throw a
     * NullPointerException.
     */
    public String folderPath;
    /**
     * Shown in the toolbar and passed on to PreviewSheet.
     */
    public String title;

    public GallerySheet() {
        // Required empty public constructor
    }

    public static GallerySheet newInstance() {
        return new GallerySheet();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final com.google.android.material.bottomsheet.BottomSheetDialog dialog = (com.google.android.material.bottomsheet.BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // On show, forces the sheet fully expanded and skips the collapsed state, so a downward
        // drag hides it.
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.sheet_gallery, container, false);

        toolbarText = root.findViewById(R.id.toolbarText);
        toolbarText.setText(title);

        recyclerView = root.findViewById(R.id.recyclerView);
        adapter = new GalleryAdapter(requireActivity());
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Get file and notify
        files = loadFiles(folderPath);
        adapter.notifyDataSetChanged();

        return root;
    }

    /**
     * Returns entries of folderPath whose path contains .mp4, .jpg or .png, in listFiles order. An
     * empty, missing or unreadable folder yields an empty list.
     */
    public ArrayList<File> loadFiles(String folderPath) {
        ArrayList<File> mediaFiles = new ArrayList<File>();
        File[] files = new File(folderPath).listFiles();
        if (files == null || files.length == 0) {
            return mediaFiles;
        }
        for (File file : files) {
            // A case-sensitive substring test on the full path string, so ".JPG" does not match,
            // while any path containing ".mp4" does.
            if (file.toString().contains(".mp4") || file.toString().contains(".jpg") ||
                    file.toString().contains(".png")) {
                mediaFiles.add(file);
            }
        }
        return mediaFiles;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.MenuBottomStyle);
    }

    private class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final Activity activity;

        public GalleryAdapter(Activity context) {
            activity = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_folder, viewGroup, false);
            return new GalleryViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
            GalleryViewHolder holder = (GalleryViewHolder) viewHolder;
            File file = files.get(position);
            com.bumptech.glide.Glide.with(activity).load(file).into(holder.image);
            // Video is decided by ".mp4" in the name, and visibility is set both ways because
            // recycled holders keep their last state.
            boolean isVideo = file.getName().contains(".mp4");
            holder.playButton.setVisibility(isVideo ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getItemCount() {
            return files.size();
        }

        private class GalleryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            ImageView image;
            ImageView playButton;
            /**
             * The layout's text view, always hidden in this grid.
             */
            TextView durationText;

            GalleryViewHolder(View view) {
                super(view);
                image = view.findViewById(R.id.imageView);
                playButton = view.findViewById(R.id.playBtn);
                durationText = view.findViewById(R.id.textView);
                durationText.setVisibility(View.GONE);
                image.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                int position = getAdapterPosition();
                PreviewSheet sheet = PreviewSheet.newInstance();
                sheet.position = position;
                // PreviewSheet receives this sheet's own list reference, with the tapped index
                // into it.
                sheet.files = files;
                sheet.title = title;
                sheet.show(getParentFragmentManager(), "previewSheet");
            }
        }
    }
}
