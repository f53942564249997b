package dalneNia.bangladesh.playback;

import android.graphics.drawable.Drawable;

/**
 * Told on the main thread when a requested image has been loaded.
 */
interface ImageListener {
    void onImageLoaded(Drawable drawable);
}
