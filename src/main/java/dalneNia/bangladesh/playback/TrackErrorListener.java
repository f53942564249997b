/*
 * Handles the result of loading track info for one item. Metadata is passed on to
 * owner.showTrackInfo. Errors with status -3 or -1 store the failed URL in owner.lastErrorHtml,
 * and other statuses change nothing.
 */
package dalneNia.bangladesh.playback;

final class TrackErrorListener implements LoadListener {
   final Audio50868 owner;
    final AudioItem item;

    TrackErrorListener(Audio50868 audio, AudioItem httpAudioItem) {
        owner=audio;
        item =  httpAudioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata streamMetadata) {
        owner.showTrackInfo(item, streamMetadata);
    }

    @Override
    public final void onError(String urlString, int statusCode) {
        String logMessage = "onError: " + statusCode + " for: " + urlString;

        switch (statusCode) {
            // Only these two codes record the URL. For example, status 404 falls to default and
            // leaves lastErrorHtml as it was.
            case -3:
            case -1: {
                 // Remember the url that failed
                owner.lastErrorHtml = urlString;

                break;
            }
            default:
                break;
        }
    }
}
