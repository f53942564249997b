/*
 * Passes stream metadata for an item on to postTrackInfo. On error, status codes -3 and -1 record
 * the failing URL in lastHtml, and all other codes are ignored.
 */
package dalneNia.bangladesh.playback;

final class TrackListener implements LoadListener {
	final Audio50894 audio;
	final AudioItem item;

	TrackListener(Audio50894 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onMetadata(StreamMetadata streamMetadata) {
		audio.postTrackInfo(item, streamMetadata);
	}

  @Override
	public void onError(String url, int statusCode) {
		String message = "onError: " + statusCode + " for: " + url;
		switch (statusCode) {
			case -3:
			case -1:
				audio.lastHtml = url;
				break;
			default:
			  break;
		}
	}
};
