package dalneNia.bangladesh.playback;

/**
 * Collects the tags of an audio file, as MediaMetadataRetriever gives them, into a TrackMetadata.
 */
public final class MetadataBuilder {
    String title;
    String artist;
    String album;
    String year;
    String duration;
    String genre;

    public MetadataBuilder title(String title) {
        this.title = title;
        return this;
    }

    public MetadataBuilder artist(String artist) {
        this.artist = artist;
        return this;
    }

    public MetadataBuilder album(String album) {
        this.album = album;
        return this;
    }

    public MetadataBuilder year(String year) {
        this.year = year;
        return this;
    }

    /** The length in milliseconds, as text. */
    public MetadataBuilder duration(String duration) {
        this.duration = duration;
        return this;
    }

    public MetadataBuilder genre(String genre) {
        this.genre = genre;
        return this;
    }

    public TrackMetadata build() {
        return new TrackMetadata(this);
    }
}
