/*
 * Receives the result of loading an AudioItem's stream metadata for an Audio92949. A result is
 * passed with the item to postTrackInfo, and an error may record the failing html in lastBadHtml.
 */
package dalneNia.bangladesh.playback;

//Receives the stream metadata of a track and load errors.
final class AudioTrackCallback implements LoadListener {
        private final AudioItem item;

        private final Audio92949 audio;

        AudioTrackCallback(Audio92949 newAudio, AudioItem newItem) {
            audio = newAudio;
            item  = newItem;
        }

        @Override
        public final void onMetadata(StreamMetadata result) {
            audio.postTrackInfo(item, result);
        }

        @Override
        public final void onError(final String html, final int error) {
            String message = "onError: " + error + " for: " + html;

            // Only codes -3 and -1 store the html; any other code is ignored and leaves
            // lastBadHtml unchanged.
            switch (error) {
                case -3:
                case -1:
                    audio.lastBadHtml = html;
                    break;

                default:
            }
        }
    }
