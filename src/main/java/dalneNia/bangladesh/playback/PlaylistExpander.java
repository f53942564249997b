/*
 * Turns a screen's track arrays into a Playlist on a worker thread: the constructors and setters
 * gather the settings, addTracks fills the item list, and build hands the result over. A volatile
 * state moves from PENDING to RUNNING, then to FAILED, CANCELLED or FINISHED. The loop, fetch and
 * build all check it. The open HTTP connection sits in a volatile field so that cancel, called
 * from another thread, can disconnect it. After a failure or a cancel, addTracks does nothing and
 * build returns null.
 */
package dalneNia.bangladesh.playback;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds a playlist from a screen's settings and track arrays. An entry whose type marks it as a
 * remote playlist (.m3u / .pls) or podcast feed (RSS) is fetched over HTTP and replaced, in its
 * place, by the tracks it lists. A manager keeps the expander in a field so that a CANCEL from
 * the main thread can stop it, even in the middle of a transfer.
 */
public class PlaylistExpander {
    /**
     * Used for both the connect and the read timeout of each fetch.
     */
    private static final int TIMEOUT_MILLIS = 15000;
    /**
     * The first run of exactly four digits standing alone in the publication date becomes the
     * year; two-digit days and hours never match.
     */
    private static final Pattern YEAR = Pattern.compile("\\b\\d{4}\\b");

    private String path;
    private String name;
    private String owner;
    private PlaylistBuildMode buildMode = PlaylistBuildMode.AUTOMATIC;
    private PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Written under the object's lock but read without it in the loop and in fetch. Once CANCELLED
     * or FAILED, nothing here sets it back to RUNNING.
     */
    private volatile TaskState state = TaskState.PENDING;
    /**
     * The transfer in progress, or null between fetches.
     */
    private volatile HttpURLConnection connection;

    /** For a screen building its playlist. */
    PlaylistExpander(Context context) {
    }

    /** For a manager expanding the playlist with this id and name. */
    PlaylistExpander(String id, String name) {
        // The Context constructor leaves path and name null; setPath can give the id, but nothing
        // here sets the name on that path.
        this.path = id;
        this.name = name;
    }

    /** The playlist's id, also the asset folder of its asset tracks. */
    PlaylistExpander setPath(String path) {
        this.path = path;
        return this;
    }

    PlaylistExpander setBuildMode(PlaylistBuildMode buildMode) {
        this.buildMode = buildMode;
        return this;
    }

    PlaylistExpander setPlayOrder(PlayOrder playOrder) {
        this.playOrder = playOrder;
        return this;
    }

    PlaylistExpander setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    /** Class name of the screen the playlist belongs to. */
    PlaylistExpander setOwner(String owner) {
        this.owner = owner;
        return this;
    }

    /** Adds the tracks of a screen's four string arrays. */
    PlaylistExpander setTracks(Context context, int filesResId, int titlesResId, int descriptionsResId,
                               int typesResId) {
        Resources res = context.getResources();
        return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
    }

    /**
     * Adds one track per entry, expanding remote playlists and feeds in place. Titles,
     * descriptions and types may be shorter than the files. A fetch or parse failure makes
     * {@link #build()} return null.
     */
    PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        // The lock makes the check and the move to RUNNING one step. A second call while RUNNING
        // appends to the same items.
        synchronized (this) {
            if (state != TaskState.PENDING && state != TaskState.RUNNING) {
                return this;
            }
            state = TaskState.RUNNING;
        }
        // The state is read again before each entry, so after a cancel or a failed fetch the
        // remaining entries are skipped. Items already added stay in the list, but build will not
        // use them.
        for (int i = 0; i < files.length && state == TaskState.RUNNING; i++) {
            String title = i < titles.length ? titles[i] : null;
            String description = i < descriptions.length ? descriptions[i] : null;
            TrackType type = TrackType.of(i < types.length ? types[i] : null, files[i]);
            if (!type.isExpandable()) {
                items.add(new AudioItem(title, description, files[i], type));
                continue;
            }
            try {
                String body = fetch(files[i]);
                // A PODCAST type, or a body starting with "<", is read as RSS. A body starting
                // with "[playlist]" in any case is read as PLS. Anything else, such as a plain
                // list of URLs, is read as M3U.
                if (type == TrackType.PODCAST || body.trim().startsWith("<")) {
                    parseFeed(body, description);
                } else if (body.trim().toLowerCase().startsWith("[playlist]")) {
                    parsePls(body, files[i], description);
                } else {
                    parseM3u(body, files[i], description);
                }
            } catch (IOException | XmlPullParserException | RuntimeException e) {
                synchronized (this) {
                    // Only a running expander becomes FAILED, so a transfer broken off by cancel
                    // stays CANCELLED rather than being reported as a failure.
                    if (state == TaskState.RUNNING) {
                        state = TaskState.FAILED;
                    }
                }
            }
        }
        return this;
    }

    /** The playlist, or null when expanding failed or was cancelled. */
    Playlist build() {
        synchronized (this) {
            if (state == TaskState.FAILED || state == TaskState.CANCELLED) {
                return null;
            }
            // Once FINISHED is set, a later cancel no longer makes this call return null.
            state = TaskState.FINISHED;
        }
        return new Playlist(path, name, owner, buildMode, playOrder, repeatMode, items);
    }

    /** Stops the expander; a transfer in progress is broken off. */
    void cancel() {
        synchronized (this) {
            state = TaskState.CANCELLED;
        }
        // Reading the field once keeps the null check and the disconnect on the same connection,
        // even if fetch clears the field meanwhile.
        HttpURLConnection c = connection;
        if (c != null) {
            c.disconnect();
        }
    }

    boolean isPending() {
        return state == TaskState.PENDING;
    }

    boolean isRunning() {
        return state == TaskState.RUNNING;
    }

    boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    private String fetch(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // The connection is published before the state check, so a cancel lands either way: it
        // comes before the check, which then throws, or after it, and its disconnect breaks the
        // transfer.
        connection = c;
        try {
            if (state != TaskState.RUNNING) {
                throw new IOException("cancelled");
            }
            c.setConnectTimeout(TIMEOUT_MILLIS);
            c.setReadTimeout(TIMEOUT_MILLIS);
            // Any status other than 200 throws, which marks the whole expander FAILED.
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
            }
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                // The body is decoded as UTF-8, whatever charset the server names.
                return out.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            // The field is cleared before disconnecting; the disconnect runs after success, error
            // and cancel alike.
            connection = null;
            c.disconnect();
        }
    }

    private AudioItem add(String title, String description, String uri, TrackType type) {
        AudioItem item = new AudioItem(title, description, uri, type);
        items.add(item);
        return item;
    }

    /** M3U: "#EXTINF:seconds,title" before each URL; -1 seconds marks a live stream. */
    private void parseM3u(String body, String base, String description) throws IOException {
        String title = null;
        int seconds = 0;
        for (String line : body.split("\r?\n")) {
            line = line.trim();
            if (line.startsWith("#EXTINF:")) {
                int comma = line.indexOf(',');
                // The number lies between the eight characters of "#EXTINF:" and the first comma.
                // For "#EXTINF:-1,Radio", seconds is -1 and the title is "Radio"; an unreadable
                // number becomes 0.
                seconds = parseInt(line.substring(8, comma < 0 ? line.length() : comma));
                title = comma < 0 ? null : line.substring(comma + 1).trim();
            } else if (line.length() > 0 && !line.startsWith("#")) {
                // A bare file name resolves against the playlist's own URL, so it lands in the
                // same folder as the playlist file.
                String uri = new URL(new URL(base), line).toString();
                // A live stream (-1 seconds) is stored with duration 0, since negative lengths are
                // clamped.
                add(title, description, uri, seconds < 0 ? TrackType.STREAM : TrackType.FILE).duration =
                        Math.max(seconds, 0);
                // Title and length belong to the next URL only. A URL with no #EXTINF line before
                // it gets a null title and length 0.
                title = null;
                seconds = 0;
            }
        }
    }

    /** PLS: FileN=, TitleN=, LengthN= (-1 marks a live stream), in the order of N. */
    private void parsePls(String body, String base, String description) throws IOException {
        // Sorted by entry number, so File1 comes first even if File2 appears earlier in the text.
        TreeMap<Integer, String[]> entries = new TreeMap<>();
        for (String line : body.split("\r?\n")) {
            int eq = line.indexOf('=');
            // Keys are lower-cased, so File1 and file1 both match. A line without "=" gets an
            // empty key and is ignored.
            String key = eq < 0 ? "" : line.substring(0, eq).trim().toLowerCase();
            for (String field : new String[]{"file", "title", "length"}) {
                // The key must be longer than the field name, so a bare "Title=" line is skipped.
                // Keys like NumberOfEntries and Version match no field.
                if (key.startsWith(field) && key.length() > field.length()) {
                    // An unreadable number becomes 0, so all such lines share entry 0.
                    int n = parseInt(key.substring(field.length()));
                    String[] entry = entries.computeIfAbsent(n, k -> new String[3]);
                    entry[field.equals("file") ? 0 : field.equals("title") ? 1 : 2] = line.substring(eq + 1).trim();
                }
            }
        }
        for (String[] entry : entries.values()) {
            // An entry with a title or length but no FileN line is dropped.
            if (entry[0] != null) {
                int seconds = entry[2] == null ? 0 : parseInt(entry[2]);
                add(entry[1], description, new URL(new URL(base), entry[0]).toString(),
                        seconds < 0 ? TrackType.STREAM : TrackType.FILE).duration = Math.max(seconds, 0);
            }
        }
    }

    /**
     * Podcast RSS: one track per item with an enclosure; the channel title becomes the album, the
     * author the artist, and the year of the publication date the year.
     */
    private void parseFeed(String body, String description) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(body));
        String channel = null;
        String title = null, text = null, url = null, author = null, date = null, duration = null;
        boolean inItem = false;
        StringBuilder chars = new StringBuilder();
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String tag = parser.getName();
            // Namespace prefixes are dropped, so a prefixed and a plain author or duration tag
            // fill the same field; the later one in an item wins.
            tag = tag == null ? null : tag.substring(tag.indexOf(':') + 1);
            if (event == XmlPullParser.START_TAG) {
                // Text is cleared at every start and end tag, so a value is only the text directly
                // inside its element.
                chars.setLength(0);
                if ("item".equals(tag)) {
                    inItem = true;
                    // Fields are reset at each item, so one episode's values never carry into the
                    // next.
                    title = text = url = author = date = duration = null;
                } else if (inItem && "enclosure".equals(tag)) {
                    url = parser.getAttributeValue(null, "url");
                }
            } else if (event == XmlPullParser.TEXT) {
                chars.append(parser.getText());
            } else if (event == XmlPullParser.END_TAG) {
                String value = chars.toString().trim();
                if (!inItem) {
                    // Only the first title outside any item becomes the channel name; later titles
                    // outside items do not replace it.
                    if ("title".equals(tag) && channel == null) {
                        channel = value;
                    }
                } else if ("item".equals(tag)) {
                    inItem = false;
                    if (url != null) {
                        // An item without an enclosure URL adds nothing. The item's own
                        // description wins over the screen's description.
                        AudioItem item = add(title, text != null ? text : description, url, TrackType.FILE);
                        item.artist = author;
                        item.album = channel;
                        item.date = date;
                        Matcher year = YEAR.matcher(date == null ? "" : date);
                        item.year = year.find() ? year.group() : null;
                        item.duration = parseDuration(duration);
                    }
                } else if ("title".equals(tag)) {
                    title = value;
                } else if ("description".equals(tag)) {
                    text = value;
                } else if ("pubDate".equals(tag)) {
                    date = value;
                } else if ("author".equals(tag)) {
                    author = value;
                } else if ("duration".equals(tag)) {
                    duration = value;
                }
                chars.setLength(0);
            }
        }
    }

    /** "3600", "59:30" or "1:02:03" in seconds; 0 when not given. */
    private static int parseDuration(String value) {
        int seconds = 0;
        if (value != null && value.length() > 0) {
            for (String part : value.split(":")) {
                // Each part multiplies the running total by 60 before adding: "1:02:03" gives
                // (1*60+2)*60+3 = 3723 seconds. An unreadable part counts as 0.
                seconds = seconds * 60 + parseInt(part);
            }
        }
        return seconds;
    }

    private static int parseInt(String value) {
        try {
            // Any value that cannot be read as a number becomes 0 instead of failing the whole
            // playlist.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
