package dalneNia.bangladesh.playback;

/**
 * Receives load events for one AudioItem on behalf of an Audio50863 activity. Metadata is passed
 * to applyMetadata together with that item, and errors only record the failing URL.
 */
final class PlaybackListener implements LoadListener {

    final Audio50863 audio;
    final AudioItem item;

    PlaybackListener(Audio50863 audioActivity, AudioItem i) {
        this.audio = audioActivity;
        this.item = i;
    }

    @Override
    public final void onMetadata(StreamMetadata info) {
        this.audio.applyMetadata(this.item, info);
    }

    @Override
    public final void onError(String url, int errorCode) {
        String msg = "onError: " + errorCode + " for: " + url;

        // Codes -3 and -1 store the URL in lastBad7Html; every other code is ignored.
        switch (errorCode) {
            case -3:
            case -1:
                this.audio.lastBad7Html = url;
                break;
            default:
                break;
        }
    }
}
