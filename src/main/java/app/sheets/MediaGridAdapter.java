package app.sheets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import in.callelin.storysaver.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Grid cells of media thumbnails (a play mark on videos), shared by ThreadSheet and ProfileSheet.
 * The adapter reads the list it is given, so the sheet refreshes it after changing that list.
 */
class MediaGridAdapter extends RecyclerView.Adapter<MediaGridAdapter.Holder> {

    private final List<StoryItem> items;
    private final Runnable onClick;

    /** onClick runs when any cell is tapped (the sheet opens the whole list). */
    MediaGridAdapter(List<StoryItem> items, Runnable onClick) {
        this.items = items;
        this.onClick = onClick;
    }

    /**
     * Turns media entries {image, video, timestamp} into StoryItems with the time as relative
     * text. A missing key throws, which ApiClient turns into onError.
     */
    static ArrayList<StoryItem> readMedia(Context context, JSONArray array) throws JSONException {
        ArrayList<StoryItem> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject media = array.getJSONObject(i);
            String time = helpers.DialogHelper.getInstance().formatTime(context, media.getLong("timestamp"));
            list.add(new StoryItem(media.getString("image"), media.getString("video"), time));
        }
        return list;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid_media, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        StoryItem item = items.get(position);
        Glide.with(holder.itemView).load(item.getImage()).into(holder.image);
        boolean isVideo = item.getVideo() != null && !item.getVideo().isEmpty();
        holder.play.setVisibility(isVideo ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class Holder extends RecyclerView.ViewHolder {
        final ImageView image;
        final ImageView play;

        Holder(View view) {
            super(view);
            image = view.findViewById(R.id.imageView);
            play = view.findViewById(R.id.playBtn);
            view.setOnClickListener(v -> onClick.run());
        }
    }
}
