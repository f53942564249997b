/*
 * Keeps drawables as bitmaps in a Picasso LruCache keyed by the id written as a decimal string, so
 * id 42 is stored under "42". put turns any drawable into a bitmap, and get wraps a stored bitmap
 * in a new BitmapDrawable built with the resources of a weakly held context, which the cache
 * therefore does not keep alive.
 */
package dalneNia.bangladesh.playback;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.LruCache;

import java.lang.ref.WeakReference;

/**
 * Cache that stores drawables as bitmaps, keyed by their id.
 * 
 */
public final class DrawableCache implements DrawableCacheInterface {

    /** LRU cache for the bitmaps */
    private final LruCache cache;

    /** Weak reference to the context */
    private WeakReference contextRef = null;

    /**
     * Creates a new cache.
     * 
     * @param context A Context object for the cache
     */
    public DrawableCache(final Context context) {
        this.cache = new LruCache(context);
        this.contextRef = new WeakReference<>(context);
    }

    /**
     * @see dalneNia.bangladesh.playback.DrawableCacheInterface#get(int)
     * 
     */
    @Override
    public final Drawable get(final int id) {
        Bitmap bmp;
        Context context = null;
        Resources resources = null;

        // Once the context has been collected, get returns null even for a cached bitmap, while
        // contains still reports true.
        bmp = this.cache.get(Integer.toString(id));
        if (this.contextRef != null) {
            context = (Context) this.contextRef.get();
            if (context != null) {
                resources = context.getResources();
            }
        }
        if ((bmp != null) && (resources != null)) {
            return new BitmapDrawable(resources, bmp);
        }
        return null;
    }

    /**
     * @see dalneNia.bangladesh.playback.DrawableCacheInterface#put(int,
     *      android.graphics.drawable.Drawable)
     * 
     */
    @Override
    public final void put(final int id, final Drawable d) {
        int cw;
        int ch;
        Bitmap bmp = null;

        // d must be non-null. A BitmapDrawable's own bitmap is stored directly; any other drawable
        // is drawn onto a new ARGB_8888 bitmap of its intrinsic size.
        if (d instanceof BitmapDrawable) {
            bmp = ((BitmapDrawable) d).getBitmap();
        } else {
            cw = d.getIntrinsicWidth();
            // A drawable with no intrinsic size, such as a plain colour, reports -1, which is
            // raised to 1, so it becomes a 1x1 bitmap.
            if (cw <= 0) {
                cw = 1;
            }
            ch = d.getIntrinsicHeight();
            if (ch <= 0) {
                ch = 1;
            }
            bmp = Bitmap.createBitmap(cw, ch, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bmp);
            d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            d.draw(canvas);
        }
        // A BitmapDrawable holding no bitmap leaves the cache unchanged.
        if (bmp != null) {
            this.cache.set(Integer.toString(id), bmp);
        }
    }

    /**
     * @see dalneNia.bangladesh.playback.DrawableCacheInterface#contains(int)
     * 
     */
    @Override
    public final boolean contains(final int id) {
        return this.cache.get(Integer.toString(id)) != null;
    }
}
