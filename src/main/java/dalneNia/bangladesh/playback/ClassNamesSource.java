package dalneNia.bangladesh.playback;

import android.content.Context;

/**
 * Gives the class names that the positions of a screen's grid start.
 */
public interface ClassNamesSource {
    String[] getClassNamesArray(Context context);
}
