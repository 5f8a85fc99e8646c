/*
 * Carries one story's image URL, video URL and display time string, and writes them to a Parcel as
 * a three-element string array so a list of them can travel between activities as intent extras.
 */
package app.sheets;

import android.os.Parcel;
import android.os.Parcelable;

public class StoryItem implements Parcelable {

    private final String image;
    private final String video;
    private final String timestamp;

    /**
     * Reads back the array written by writeToParcel; positions 0, 1 and 2 must stay image, video
     * and timestamp, and the array length must match the 3 that were written.
     */
    StoryItem(Parcel parcel) {
        String data[] = new String[3];
        parcel.readStringArray(data);
        image = data[0];
        video = data[1];
        timestamp = data[2];
    }

    public StoryItem(String image, String video, String timestamp) {
        this.image = image;
        this.video = video;
        this.timestamp = timestamp;
    }

    public String getImage() {
        return image;
    }

    public String getTimestamp() {
        return timestamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getVideo() {
        return video;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // A null image, video or timestamp stays null after the round trip.
        parcel.writeStringArray(new String[]{image,
                video,
                timestamp});
    }

    /**
     * Parcelable requires this CREATOR; it rebuilds each item through the Parcel constructor when
     * the receiving activity reads the list.
     */
    public static final Parcelable.Creator<StoryItem> CREATOR =
            new Parcelable.Creator<StoryItem>() {
                @Override
                public StoryItem createFromParcel(Parcel in) {
                    return new StoryItem(in);
                }

                @Override
                public StoryItem[] newArray(int size) {
                    return new StoryItem[size];
                }
            };
}
