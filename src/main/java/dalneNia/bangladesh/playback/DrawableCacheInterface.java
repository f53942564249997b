package dalneNia.bangladesh.playback;

import android.graphics.drawable.Drawable;

/**
 * A cache of drawables keyed by an int id.
 */
public interface DrawableCacheInterface {
    Drawable get(int id);

    void put(int id, Drawable d);

    boolean contains(int id);
}
