/*
 * Shows saved files as full-width pages in a horizontal RecyclerView that snaps to one page at a
 * time, scrolled to position when created. Each page loads its file with Glide. A file that
 * isVideo judges a video by its extension also gets a play button, which starts VideoActivity with
 * the file's URI. onCreateView and the adapter read the public fields directly, so they must be
 * set before the view is created.
 */
package app.sheets;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import in.callelin.storysaver.R;
import in.callelin.storysaver.VideoActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Bottom sheet paging through saved files one at a time, starting at position. GallerySheet sets
 * the public fields (files is its own list, not a copy) before the sheet is shown.
 */
public class PreviewSheet extends app.base.BaseSheet {

    /**
     * Index into files of the page shown first.
     */
    public int position;
    public ArrayList<File> files;
    public String title;

    public static PreviewSheet newInstance() {
        return new PreviewSheet();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.sheet_preview, container, false);
        TextView titleText = root.findViewById(R.id.toolbarText);
        titleText.setText(title);

        RecyclerView recyclerView = root.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity(), RecyclerView.HORIZONTAL, false));
        new PagerSnapHelper().attachToRecyclerView(recyclerView);
        recyclerView.setAdapter(new PreviewAdapter());
        // Runs after the adapter is set, so the list already has the page to scroll to.
        recyclerView.scrollToPosition(position);
        return root;
    }

    /** A saved video is a file whose name ends in .mp4 or .mkv; anything else is shown as an image. */
    static boolean isVideo(File file) {
        // Locale.ROOT keeps the lowercasing the same on every device language, so "CLIP.MP4"
        // becomes "clip.mp4" and matches.
        String name = file.getName().toLowerCase(Locale.ROOT);
        return name.endsWith(".mp4") || name.endsWith(".mkv");
    }

    private void playVideo(File file) {
        Intent intent = new Intent(requireActivity(), VideoActivity.class);
        // The file goes as a file: URI string under "url", with "type" set to "post".
        intent.putExtra("url", Uri.fromFile(file).toString());
        intent.putExtra("type", "post");
        startActivity(intent);
    }

    private class PreviewAdapter extends RecyclerView.Adapter<PreviewAdapter.PageHolder> {

        @NonNull
        @Override
        public PageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_preview, parent, false);
            return new PageHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull PageHolder holder, int position) {
            File file = files.get(position);
            // Glide shows an image file itself and a frame of a video file.
            Glide.with(PreviewSheet.this).load(file).into(holder.image);
            holder.playButton.setVisibility(isVideo(file) ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getItemCount() {
            // A null list shows no pages instead of throwing.
            return files == null ? 0 : files.size();
        }

        class PageHolder extends RecyclerView.ViewHolder {
            final ImageView image;
            final ImageButton playButton;

            PageHolder(View view) {
                super(view);
                image = view.findViewById(R.id.imageView);
                playButton = view.findViewById(R.id.playBtn);
                playButton.setOnClickListener(v -> {
                    // The position is read at tap time because holders are reused across pages.
                    // NO_POSITION means the holder is not bound to an item, and the tap is
                    // ignored.
                    int position = getBindingAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) playVideo(files.get(position));
                });
            }
        }
    }
}
