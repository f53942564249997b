/*
 * load adds a request holding a position and a listener to a synchronized list and starts a new
 * thread running one shared runner, so several threads may work on the list at once. The context
 * and the typed array from loadArray are held only weakly. release empties the pending list,
 * recycles the array if it is still reachable, and forgets it.
 */
package dalneNia.bangladesh.playback;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Loads the drawables of a typed array resource on a worker thread and hands them to listeners on
 * the main thread, keeping them in a DrawableCache.
 */
final class ImageLoaderCore {
    final List requests = Collections.synchronizedList(new ArrayList());
    final DrawableCacheInterface cache;
    final Handler handler = new Handler(Looper.getMainLooper());
    final WeakReference contextRef;
    WeakReference arrayRef;
    private final int arrayResId;
    private final ImageLoader runner = new ImageLoader(this, (byte) 0);

    ImageLoaderCore(Context context, int arrayResId) {
        this.contextRef = new WeakReference<>(context);
        this.arrayResId = arrayResId;
        this.cache = new DrawableCache(context);
    }

    final void loadArray(Resources resources) {
        arrayRef = new WeakReference<>(resources.obtainTypedArray(arrayResId));
    }

    final void load(int position, ImageListener listener) {
        ImageRequest request = new ImageRequest(this, (byte) 0);
        request.position = position;
        request.listener = listener;
        requests.add(request);
        // Each call starts its own thread, so a grid that binds many cells starts as many threads.
        new Thread(runner).start();
    }

    final void release() {
        requests.clear();
        TypedArray array = arrayRef != null ? (TypedArray) arrayRef.get() : null;
        if (array != null) {
            array.recycle();
        }
        arrayRef = null;
    }
}
