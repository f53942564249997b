package dalneNia.bangladesh.playback;

import android.content.Context;
import android.text.format.Formatter;

/**
 * Texts for the screens' time and download read-outs.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** A position or duration in milliseconds as "m:ss", or "h:mm:ss" from one hour on. */
    public static String formatTime(long millis) {
        long seconds = Math.max(0, millis) / 1000;
        long hours = seconds / 3600;
        long minutes = seconds / 60 % 60;
        return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format("%d:%02d", minutes, seconds % 60);
    }

    public static String formatMillis(long millis) {
        return formatTime(millis);
    }

    /** A duration in seconds (as a feed gives it), shown as formatTime shows it. */
    public static String formatSeconds(long seconds) {
        return formatTime(seconds * 1000);
    }

    /** "loaded of total" in the format given (two %s), sizes as the system shows them. */
    public static String formatByteProgress(Context context, long loaded, long total, String format) {
        return String.format(format, Formatter.formatFileSize(context, loaded),
                Formatter.formatFileSize(context, total));
    }

    /** The bytes loaded so far in the format given (one %s). */
    public static String formatByteCount(Context context, long loaded, String format) {
        return String.format(format, Formatter.formatFileSize(context, loaded));
    }

    /** A byte count in kilobytes, small enough for a progress bar's int range. */
    public static int toProgressUnits(long bytes) {
        return (int) Math.min(Integer.MAX_VALUE, bytes / 1024);
    }
}
