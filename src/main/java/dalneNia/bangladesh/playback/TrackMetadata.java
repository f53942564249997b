package dalneNia.bangladesh.playback;

/**
 * The tags read from an audio file (see MetadataBuilder). A tag the file lacks is null.
 */
public final class TrackMetadata {
    private static final TrackMetadata EMPTY = new MetadataBuilder().build();

    final String title;
    final String artist;
    final String album;
    final String year;
    final String duration;
    final String genre;

    TrackMetadata(MetadataBuilder builder) {
        title = builder.title;
        artist = builder.artist;
        album = builder.album;
        year = builder.year;
        duration = builder.duration;
        genre = builder.genre;
    }

    /** The one instance that stands for "nothing could be read". */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }

    public String getGenre() {
        return genre;
    }
}
