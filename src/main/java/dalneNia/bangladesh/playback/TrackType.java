package dalneNia.bangladesh.playback;

import java.util.Locale;

/**
 * The kind of a playlist entry, named in a screen's _track_types array: a file in the app's
 * assets, an audio file on the web, a live stream, or a remote playlist (.m3u / .pls) or podcast
 * feed (RSS) that is expanded into the tracks it lists.
 */
public enum TrackType {
    ASSET, FILE, STREAM, PLAYLIST, PODCAST;

    /** The type named by an entry; an unknown or empty name is worked out from the file. */
    static TrackType of(String type, String file) {
        if (type != null) {
            for (TrackType t : values()) {
                if (t.name().equalsIgnoreCase(type.trim())) {
                    return t;
                }
            }
        }
        String f = file == null ? "" : file.toLowerCase(Locale.US);
        if (!f.startsWith("http://") && !f.startsWith("https://")) {
            return ASSET;
        }
        String path = f.replaceAll("[?#].*$", "");
        if (path.endsWith(".m3u") || path.endsWith(".m3u8") || path.endsWith(".pls")) {
            return PLAYLIST;
        }
        if (path.endsWith(".rss") || path.endsWith(".xml")) {
            return PODCAST;
        }
        return FILE;
    }

    boolean isLiveStream() {
        return this == STREAM;
    }

    /** True for entries that must be fetched and replaced by the tracks they list. */
    boolean isExpandable() {
        return this == PLAYLIST || this == PODCAST;
    }
}
