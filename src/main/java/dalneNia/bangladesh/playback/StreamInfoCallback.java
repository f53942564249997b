/*
 * Receives stream-metadata load results for one item on behalf of Podcast10119: metadata goes to
 * applyTrackInfo together with that item, and error codes -3 or -1 store the failing URL in
 * lastHtml.
 */
package dalneNia.bangladesh.playback;

final class StreamInfoCallback implements LoadListener {
    final Podcast10119 audio;
    final AudioItem item;

    StreamInfoCallback(Podcast10119 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata streamMetadata) {
        // The item is fixed at construction, so metadata is always applied to the item the load
        // was started for.
        audio.applyTrackInfo(item, streamMetadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        String message = "onError: " + errorCode + " for: " + url;
        // Only error codes -3 and -1 record the failing URL in lastHtml; all other codes change
        // nothing.
        switch (errorCode) {
            case -3:
            case -1:
                audio.lastHtml = url;
                break;
            default:
                break;
        }
    }
}
