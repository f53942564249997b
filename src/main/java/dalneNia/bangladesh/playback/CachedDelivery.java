package dalneNia.bangladesh.playback;

import android.graphics.drawable.Drawable;

/**
 * When run, reads the loader's cache for the request position at that moment and calls the
 * listener's onImageLoaded only if a listener is set and the entry still exists.
 */
final class CachedDelivery implements Runnable {

    final ImageLoader runner;

    final ImageRequest request;

    CachedDelivery(final ImageLoader imageLoader, final ImageRequest imageRequest) {
        this.runner = imageLoader;
        this.request = imageRequest;
    }

    @Override
    public final void run() {
        Drawable d;

        if ((this.request.listener != null)
                && ((d = this.runner.loader.cache.get(this.request.position)) != null)) {
            this.request.listener.onImageLoaded(d);
        }
    }
}
