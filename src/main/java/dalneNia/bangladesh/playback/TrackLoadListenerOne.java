/*
 * Receives stream-metadata load results for one item on behalf of Audio50951: metadata goes with
 * the item to postTrackInfo, and error codes -3 or -1 record the failing URL in lastBadHtml.
 */
package dalneNia.bangladesh.playback;

final class TrackLoadListenerOne implements LoadListener {
    final Audio50951 audio;
    final AudioItem item;

    TrackLoadListenerOne(Audio50951 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata streamMetadata) {
        // The item is fixed at construction, so results always go to the item the load was started
        // for.
        audio.postTrackInfo(item, streamMetadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        String message = "onError: " + errorCode + " for: " + url;
        // Only error codes -3 and -1 record the failing URL in lastBadHtml; all other codes change
        // nothing.
        switch (errorCode) {
            case -3:
            case -1:
                audio.lastBadHtml = url;
                break;
            default:
                break;
        }
    }
}
