/*
 * Shows a two-column bottom sheet grid of the subfolders under StorageHelper's storage path. Each
 * cell has its first entry as a thumbnail and its entry count, and a tap opens GallerySheet for
 * that folder. onCreateView builds the adapter. On Android Q and later it only shows a notice,
 * while older versions start LoadFoldersTask to scan off the main thread. The task holds the sheet
 * weakly and gathers results in its own list. It then copies them into folders on the main thread,
 * where the adapter and click handler read them, so the grid starts empty.
 */
package app.sheets;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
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
import in.callelin.storysaver.utils.StorageHelper;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

public class FolderSheet extends com.google.android.material.bottomsheet.BottomSheetDialogFragment {

    /**
     * Read by the adapter. LoadFoldersTask gathers the folders off the main thread and puts them
     * here in onPostExecute.
     */
    ArrayList<FolderItem> folders = new ArrayList<>();
    /**
     * Created in onCreateView before the task starts; the background scan and folder clicks both
     * read it.
     */
    private StorageHelper storage;
    /**
     * Shows either the Android Q notice or the nothing-found text, and is hidden when folders are
     * found.
     */
    private TextView errorText;
    private RecyclerView recyclerView;
    private FolderAdapter adapter;

    public FolderSheet() {
        // Required empty public constructor
    }

    public static FolderSheet newInstance() {
        return new FolderSheet();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final com.google.android.material.bottomsheet.BottomSheetDialog dialog = (com.google.android.material.bottomsheet.BottomSheetDialog) super.onCreateDialog(savedInstanceState);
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
        View root = inflater.inflate(R.layout.sheet_folder, container, false);
        storage = new StorageHelper(requireActivity());
        errorText = root.findViewById(R.id.errText);
        recyclerView = root.findViewById(R.id.recyclerView);
        // Setup adapter
        adapter = new FolderAdapter(requireActivity());
        // The adapter reads folders, which stays empty until the task's onPostExecute fills it.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Get folder content
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            // From Android Q on no scan runs, so the grid stays empty and only this message is
            // shown.
            errorText.setText(requireActivity().getString(R.string.gallery_storage_change));
        } else {
            (new LoadFoldersTask(this)).execute();
        }
        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.MenuBottomStyle);
    }

    /**
     * found is written only in doInBackground and read in onPostExecute, which AsyncTask runs
     * afterwards on the main thread; success, not the returned Boolean, carries the outcome.
     */
    private static class LoadFoldersTask extends AsyncTask<Void, String, Boolean> {
        /**
         * Held weakly so a pending scan does not keep a closed sheet in memory.
         */
        private final WeakReference<FolderSheet> folderRef;
        private final ArrayList<FolderItem> found = new ArrayList<>();
        boolean success;

        LoadFoldersTask(FolderSheet sheet) {
            folderRef = new WeakReference<>(sheet);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // If the sheet is already collected there is nothing to scan, and onPostExecute will
            // also return early.
            FolderSheet ref = folderRef.get();
            if (ref == null) {
                return null;
            }
            File storageFolder = new File(ref.storage.getStoragePath());
            // listFiles returns null when the path is missing, not a directory or unreadable,
            // which sets success to false below.
            File[] files = storageFolder.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    // Keeps only readable directories that have at least one entry and whose name
                    // does not contain ".temp".
                    File[] entries = file.listFiles();
                    return file.isDirectory() && entries != null && (entries.length != 0) && !file.getName().contains(".temp");
                }
            });
            if (files == null) {
                success = false;
            } else {
                success = true;
                // File ordering compares path names, case-sensitively on Unix-like systems such as
                // Android, so "Zed" sorts before "alpha".
                Arrays.sort(files);
                for (File subDir : files) {
                    // Listed again because the filter's listing is not kept; if it is now null the
                    // folder is skipped.
                    File subFiles[] = subDir.listFiles();
                    if (subFiles == null) {
                        continue;
                    }
                    // The thumbnail is the first entry in listFiles order, which is not sorted,
                    // and the count includes every entry of any kind.
                    FolderItem item = new FolderItem(subDir.getName(), subFiles[0].getAbsolutePath(), subFiles.length);
                    found.add(item);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            FolderSheet ref = folderRef.get();
            // A sheet closed before the scan ended has nothing left to show it in.
            if (ref == null || !ref.isAdded()) {
                return;
            }
            // Replaces earlier contents rather than appending, so a repeated scan does not
            // duplicate folders.
            ref.folders.clear();
            ref.folders.addAll(found);
            // A failed listing and an empty result both end with the same nothing-found text.
            if (success && ref.folders.size() != 0) {
                ref.errorText.setVisibility(View.INVISIBLE);
            } else {
                ref.errorText.setText(ref.getString(R.string.nothing_more_found));
                ref.errorText.setVisibility(View.VISIBLE);
            }
            // A full refresh is needed because the whole list was replaced.
            ref.adapter.notifyDataSetChanged();
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Non-static so it reads the sheet's folders and storage directly; the activity serves as
     * Glide's lifecycle owner.
     */
    private class FolderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final Activity activity;

        public FolderAdapter(Activity context) {
            activity = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_folder, viewGroup, false);
            return new FolderViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
            FolderViewHolder holder = (FolderViewHolder) viewHolder;
            FolderItem folder = folders.get(position);
            com.bumptech.glide.Glide.with(activity).load(folder.getPath()).into(holder.image);
            // A folder "Trips" with 12 entries shows "Trips (12)".
            holder.nameText.setText(folder.getName() + " (" + folder.getCount() + ")");
        }

        @Override
        public int getItemCount() {
            return folders.size();
        }

        private class FolderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            ImageView image;
            ImageView playButton;
            TextView nameText;

            FolderViewHolder(View view) {
                super(view);
                image = view.findViewById(R.id.imageView);
                playButton = view.findViewById(R.id.playBtn);
                nameText = view.findViewById(R.id.textView);
                // Only the image responds to taps, not the name.
                image.setOnClickListener(this);
                // The shared item layout has a play button, and folder cells never show it.
                playButton.setVisibility(View.GONE);
            }

            @Override
            public void onClick(View v) {
                int position = getAdapterPosition();
                // NO_POSITION means the item is being removed or the data changed before the next
                // layout, so the tap is ignored.
                if (position == RecyclerView.NO_POSITION) return;
                FolderItem folder = folders.get(position);
                // The gallery path is rebuilt from the folder name through StorageHelper rather
                // than taken from the scanned File.
                File subDir = new File(storage.getSubdirPath(folder.getName()));
                GallerySheet gallerySheet = GallerySheet.newInstance();
                // Both fields are set before show, since GallerySheet reads them in onCreateView.
                gallerySheet.title = folder.getName();
                gallerySheet.folderPath = subDir.getAbsolutePath();
                gallerySheet.show(getParentFragmentManager(), "gallerySheet");
            }
        }
    }

    /**
     * Immutable record of a folder's name, thumbnail path and entry count, built by the task.
     */
    private static class FolderItem {

        private final String name;
        private final String path;

        private final int count;

        public FolderItem(String name, String path, int count) {
            this.name = name;
            this.path = path;
            this.count = count;
        }

        public String getPath() {
            return this.path;
        }

        public String getName() {
            return this.name;
        }

        public int getCount() {
            return this.count;
        }
    }
}
