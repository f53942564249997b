/*
 * Drains the request queue of an ImageLoaderCore, turning each position into a drawable from a
 * weakly held TypedArray, storing it in the core's cache and posting a delivery to the core's
 * handler. Cached positions get a CachedDelivery without touching the array, and new loads get a
 * DrawableDelivery. Requests that cannot be served get no callback.
 */
package dalneNia.bangladesh.playback;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

final class ImageLoader implements Runnable {

    final ImageLoaderCore loader;

    private ImageLoader(final ImageLoaderCore imageLoaderCore) {
        this.loader = imageLoaderCore;
    }

    ImageLoader(final ImageLoaderCore imageLoaderCore, final byte unused) {
        this(imageLoaderCore);
    }

    @Override
    public final void run() {
        Context context = null;
        TypedArray array = null;
        ImageRequest request = null;
        Drawable d;

        // The lock is this ImageLoader, so it only keeps runs of the same instance from draining
        // at once; the requests list itself is not locked.
        synchronized (this) {
            while (this.loader.requests.size() > 0) {
                // Requests are taken from the front in order. For example, two queued requests for
                // position 5 load it once, and the second is answered from the cache.
                request = (ImageRequest) this.loader.requests.remove(0);
                if ((request != null) && (this.loader.cache.contains(request.position))
                        && (this.loader.cache.get(request.position) != null)) {
                    this.loader.handler.post(new CachedDelivery(this, request));
                    continue;
                } else if (request == null) {
                    continue;
                }
                if (this.loader.contextRef != null) {
                    context = (Context) this.loader.contextRef.get();
                } else {
                    context = null;
                }
                if (this.loader.arrayRef != null) {
                    array = (TypedArray) this.loader.arrayRef.get();
                } else {
                    array = null;
                }
                // If the array has been collected but the context survives, loadArray rebuilds it
                // from the context's resources.
                if ((array == null) && (context != null)) {
                    this.loader.loadArray(context.getResources());
                    if (this.loader.arrayRef != null) {
                        array = (TypedArray) this.loader.arrayRef.get();
                    }
                }
                // The position must be non-negative, below 0xFFFFFF and inside the array. A
                // missing resource throws NotFoundException, which drops the request.
                if ((context != null) && (array != null) && (request != null)
                        && (request.position >= 0) && (request.position < 0xFFFFFF)
                        && (request.position < array.length())) {
                    try {
                        d = array.getDrawable(request.position);
                        if (d != null) {
                            this.loader.cache.put(request.position, d);
                            this.loader.handler.post(new DrawableDelivery(this, request, d));
                        }
                    } catch (Resources.NotFoundException e) {
                    }
                }
            }
        }
    }
}
