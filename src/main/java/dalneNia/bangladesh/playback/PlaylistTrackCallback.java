/*
 * Receives the result of loading an AudioItem's stream metadata for an Audio99197. A result is
 * passed with the item to applyTrackInfo, and an error may record the failing html in
 * lastMetadataHtml.
 */
package dalneNia.bangladesh.playback;

//Receives the stream metadata of a track and load errors.
final class PlaylistTrackCallback implements LoadListener {
        private final AudioItem item;

        private final Audio99197 audio;

        PlaylistTrackCallback(Audio99197 newAudio, AudioItem newItem) {
            audio = newAudio;
            item  = newItem;
        }

        @Override
        public final void onMetadata(StreamMetadata result) {
            audio.applyTrackInfo(item, result);
        }

        @Override
        public final void onError(final String html, final int error) {
            String message = "onError: " + error + " for: " + html;

            // Only codes -3 and -1 store the html; any other code is ignored and leaves
            // lastMetadataHtml unchanged.
            switch (error) {
                case -3:
                case -1:
                    audio.lastMetadataHtml = html;
                    break;

                default:
            }
        }
    }
