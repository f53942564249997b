/*
 * Audio50952's handling of a metadata failure: removes dialog 3, runs access$5000 and access$5300,
 * takes the title and detail from the item with the other fields empty, runs access$4600, then
 * shows dialog 2 and logs the event.
 */
package dalneNia.bangladesh.playback;

final class ShowTrackInfoErrorTaskTwo implements Runnable {
    final Audio50952 audio;
    final AudioItem item;

    ShowTrackInfoErrorTaskTwo(Audio50952 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio50952.access$5000(audio);
        Audio50952.access$5300(audio);
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDetail = item.getDetail();
        Audio50952.access$4600(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        String str = "Audio";
        AnalyticsTracker.trackEvent(str, "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
