/*
 * One queued image load: the array position to fetch and the listener that receives the drawable.
 */
package dalneNia.bangladesh.playback;

final class ImageRequest {

    public int position;
    public ImageListener listener;
    final ImageLoaderCore loader;
    
    private ImageRequest(ImageLoaderCore l) {
        loader = l;
    }

    ImageRequest(ImageLoaderCore l, byte unused) {
        this(l);
    }

}
