package dalneNia.bangladesh.playback;

import android.text.Html;

import java.util.Locale;

/**
 * The status of a SHOUTcast stream as its status page (/7.html) gives it: the body holds
 * "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
public final class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    private final int currentListeners;
    private final int status;
    private final int peakListeners;
    private final int maxListeners;
    private final int uniqueListeners;
    private final int bitrate;
    private final String songTitle;

    StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one instance that stands for "no status known"; callers compare with it by identity. */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** The status read from a status page's text, or null when the text is no status page. */
    static StreamMetadata parse(String html) {
        String body = html;
        String lower = html.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.lastIndexOf("</body>");
        if (start >= 0 && end > start) {
            body = html.substring(start + "<body>".length(), end);
        }
        String[] fields = body.trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new StreamMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                Html.fromHtml(fields[6]).toString().trim());
    }

    public int getCurrentListeners() {
        return currentListeners;
    }

    /** 1 while the stream is on the air, 0 when the source is down. */
    public int getStatus() {
        return status;
    }

    public int getPeakListeners() {
        return peakListeners;
    }

    public int getMaxListeners() {
        return maxListeners;
    }

    public int getUniqueListeners() {
        return uniqueListeners;
    }

    /** In kbit/s. */
    public int getBitrate() {
        return bitrate;
    }

    /** The title playing now; empty when the server gives none. */
    public String getSongTitle() {
        return songTitle;
    }
}
