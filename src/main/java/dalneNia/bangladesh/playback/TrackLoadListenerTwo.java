package dalneNia.bangladesh.playback;

/**
 * Receives the result of loading stream metadata for one item and hands successful results to the
 * activity.
 */
final class TrackLoadListenerTwo implements LoadListener {
    final Audio50952 audio;
    final AudioItem item;

    TrackLoadListenerTwo(Audio50952 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata streamMetadata) {
        Audio50952.access$3700(audio, item, streamMetadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        String message = "onError: " + errorCode + " for: " + url;
        // Only error codes -3 and -1 record the failing URL in failedUrl; all other codes change
        // nothing.
        switch (errorCode) {
            case -3:
            case -1:
                audio.failedUrl = url;
                break;
            default:
                break;
        }
    }
}
