/*
 * Decodes a drawable resource into an ImageView in two passes: first only the bounds, to read its
 * size, then the pixels at a power-of-two sample size.
 */
package dalneNia.bangladesh.playback;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.widget.ImageView;

/**
 * Loads a screen's background picture, scaled down while decoding so that it is no larger than the
 * display needs.
 */
public final class ImageLoader2 {
    private ImageLoader2() {
    }

    public static void loadImage(ImageView view, Resources resources, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, options);
        DisplayMetrics display = resources.getDisplayMetrics();
        int sample = 1;
        // Doubles the sample while a further halving still covers the display on both axes. For
        // example, 2160x3840 on a 1080x1920 display gives sample 2, since 540 then falls short.
        while (options.outWidth / (sample * 2) >= display.widthPixels
                && options.outHeight / (sample * 2) >= display.heightPixels) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        view.setImageBitmap(BitmapFactory.decodeResource(resources, resId, options));
    }
}
