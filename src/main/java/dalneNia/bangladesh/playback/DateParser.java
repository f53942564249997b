package dalneNia.bangladesh.playback;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates that feeds and tags give: RFC 822 (RSS pubDate), ISO 8601, or a plain year.
 */
public final class DateParser {
    private static final String[] FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss zzz", "d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm Z", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "yyyy"
    };

    private DateParser() {
    }

    /** The date, or null when the text is empty or in none of the formats. */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        text = text.trim();
        for (String format : FORMATS) {
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            parser.setLenient(false);
            try {
                return parser.parse(text);
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }
}
