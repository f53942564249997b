/*
 * Relays stream load results for one AudioItem to an Audio50869 screen. Metadata is passed on with
 * the item, errors coded -1 or -3 store the failing html in lastBad7Html, and other codes are
 * ignored.
 */
package dalneNia.bangladesh.playback;

final class AudioTrackErrorListener implements LoadListener {
    final Audio50869 audio;
    final AudioItem item;

    AudioTrackErrorListener(final Audio50869 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(final StreamMetadata info) {
        audio.postTrackInfo(item, info);
    }

    @Override
    public final void onError(final String html, final int err) {
        final String errStr = "onError: " + err + " for: " + html;
        switch (err) {
        case -1:
        case -3:
            audio.lastBad7Html = html;
            break;
        default:
            break;
        }
    }
}
