package dalneNia.bangladesh.playback;

import android.graphics.Color;

/**
 * Colours given as text in the screens' code.
 */
public final class ColorParser {
    private ColorParser() {
    }

    /** "#rrggbb" or "#aarrggbb" (or a colour name); throws IllegalArgumentException otherwise. */
    public static int parseColor(String color) {
        return Color.parseColor(color);
    }
}
