/*
 * Shows the StreamMetadata parsed for an AudioItem on an Audio99197. It closes dialog 3, copies
 * the info through setTrackInfo, marks the info as showing and opens dialog 2, then logs an
 * analytics event.
 */
package dalneNia.bangladesh.playback;

//Show the parsed track info.
final class AudioShowTrackInfoTask implements Runnable {
        private final StreamMetadata metadata;

        private final AudioItem item;

        private final Audio99197 audio;

        AudioShowTrackInfoTask(Audio99197 newAudio, AudioItem newItem,
                                         StreamMetadata newMetadata) {
            audio = newAudio;
            item  = newItem;
            metadata = newMetadata;
        }

        @Override
        public final void run() {
            // setTrackInfo runs before updateSeekBar and showDialog(2), so the dialog reads
            // fields that are already set.
            audio.removeDialog(3);
            audio.setTrackInfo(item, metadata);
            audio.updateSeekBar();
            audio.showingTrackInfo = true;
            audio.showDialog(2);

            // The analytics label depends on isNewMetadata for the item's URI, which is checked
            // only after dialog 2 has been requested.
            if (audio.isNewMetadata(item.getUri())) {
                Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
            } else {
                Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
            }
        }
    }
