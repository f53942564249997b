/*
 * Shows stream metadata for an item. It removes dialog 3, loads the item and metadata into the
 * owner through setTrackInfo, then rebuilds and shows dialog 2. It logs whether the html differs
 * from the last one.
 */
package dalneNia.bangladesh.playback;

final class ShowTrackInfoRunnableTwo implements Runnable {
   final Audio50869 owner;
    final AudioItem item;
    final StreamMetadata info;

    ShowTrackInfoRunnableTwo(Audio50869 audio, AudioItem httpAudioItem, StreamMetadata streamMetadata) {
        owner=audio;
        item =  httpAudioItem;
        info = streamMetadata;
    }

    @Override
    public final void run() {
        // Hide overlay
        owner.removeDialog(3);

        owner.setTrackInfo(item, info);
            // Removing dialog 2 right before showing it makes the Activity call onCreateDialog
            // again instead of reusing an instance with old text.
            owner.removeDialog(2);

            // Show track info
            owner.showingTrackInfo = true;
            owner.showDialog(2);

            // Log whether the downloaded html was valid
            if (owner.isDifferentFromLastHtml(item.getUri())) {
                Analytics.trackEvent("Audio","Show Track Info", "Valid 7.html");

            }
            else {
                Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
            }

    }
}
