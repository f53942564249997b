package dalneNia.bangladesh.playback;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Objects;

/**
 * One track of a playlist: its title, description, URI (a file name in the playlist's asset
 * folder, or a web URL) and type, with the details a feed or playlist file gave for it.
 * Immutable; it travels in intents as a Parcelable.
 */
public final class AudioItem implements Parcelable {
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

    private final String title;
    private final String description;
    private final String uri;
    private final TrackType trackType;
    String artist;
    String album;
    String year;
    String date;
    int duration;

    AudioItem(String title, String description, String uri, TrackType trackType) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.trackType = trackType == null ? TrackType.of(null, uri) : trackType;
    }

    /** An item that is no track; compares unequal to every real one. */
    static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are null, or are the same track. */
    static boolean isSame(AudioItem a, AudioItem b) {
        return Objects.equals(a, b);
    }

    boolean isSameAs(AudioItem other) {
        return equals(other);
    }

    String getTitle() {
        return title;
    }

    String getDescription() {
        return description;
    }

    String getUri() {
        return uri;
    }

    TrackType getTrackType() {
        return trackType;
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }

    /** The publication date a feed gave, as written there. */
    String getDate() {
        return date;
    }

    /** Length in seconds, 0 when not known. */
    int getDuration() {
        return duration;
    }

    /** A file packed in the app's assets, under the playlist's folder. */
    boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    boolean isRemote() {
        return !isAsset() && uri != null && uri.length() > 0;
    }

    /** A remote file that can be saved to the cache (a live stream cannot). */
    boolean isDownloadable() {
        return isRemote() && !trackType.isLiveStream();
    }

    /** An entry with nothing to play. */
    boolean isDisabled() {
        return uri == null || uri.length() == 0;
    }

    /** A web address others can open, so it may go into shared text. */
    boolean hasShareableUri() {
        return isRemote();
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("title", title).put("description", description).put("uri", uri)
                .put("type", trackType.name()).put("artist", artist).put("album", album)
                .put("year", year).put("date", date).put("duration", duration);
    }

    static AudioItem fromJson(JSONObject json) throws JSONException {
        AudioItem item = new AudioItem(json.optString("title", null), json.optString("description", null),
                json.optString("uri", null), TrackType.valueOf(json.getString("type")));
        item.artist = json.optString("artist", null);
        item.album = json.optString("album", null);
        item.year = json.optString("year", null);
        item.date = json.optString("date", null);
        item.duration = json.optInt("duration");
        return item;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem a = (AudioItem) o;
        return trackType == a.trackType && duration == a.duration && Objects.equals(uri, a.uri)
                && Objects.equals(title, a.title) && Objects.equals(description, a.description)
                && Objects.equals(artist, a.artist) && Objects.equals(album, a.album)
                && Objects.equals(year, a.year) && Objects.equals(date, a.date);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, title, trackType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(trackType.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(date);
        out.writeInt(duration);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
