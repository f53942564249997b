package dalneNia.bangladesh.playback;

import android.graphics.drawable.Drawable;

/**
 * Hands a freshly loaded drawable to the request's listener when run on the loader's handler.
 * Unlike CachedDelivery it passes the drawable captured at load time, so a later eviction from the
 * cache cannot stop delivery.
 */
final class DrawableDelivery implements Runnable {

    final ImageLoader runner;
    final ImageRequest request;
    final Drawable drawable;

    DrawableDelivery(final ImageLoader imageLoader, final ImageRequest imageRequest,
            final Drawable drawable) {
        this.runner = imageLoader;
        this.request = imageRequest;
        this.drawable = drawable;
    }

    @Override
    public final void run() {
        if (this.request.listener != null) {
            this.request.listener.onImageLoaded(this.drawable);
        }
    }
}
