/*
 * Handles the result of one item's stream metadata load. On success, the item and metadata go to
 * the activity through access$3700. On error, codes -1 and -3 store the URL in lastBadHtml, and
 * every other code is ignored.
 */
package dalneNia.bangladesh.playback;

final class MetadataErrorCallback implements LoadListener {
    final Audio92883 activity;
    final AudioItem item;

    MetadataErrorCallback(Audio92883 parent, AudioItem item) {
        this.activity = parent;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamMetadata info) {
        Audio92883.access$3700(this.activity, this.item, info);
    }

    @Override
    public final void onError(String showUrl, int code) {
        String msg = "onError: " + code + " for: " + showUrl;
        switch (code) {
            case -3:
            case -1:
                /* -1 and -3 are handled alike */
                this.activity.lastBadHtml = showUrl;
                return;
            default:
                return;
        }
    }
}
