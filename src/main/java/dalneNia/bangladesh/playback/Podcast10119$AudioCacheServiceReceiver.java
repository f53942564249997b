/*
 * Receives the audio cache service's broadcasts for the podcast list activity and turns them into
 * list redraws, playback starts or toasts. It works directly on the activity's fields: the list
 * adapter, the playlist, the bound audio service and the metadata task. A status change or a load
 * of the activity's own cache file redraws the rows. A finished or already-cached download of a
 * playlist URL starts that track when the broadcast asked for autoplay. A deletion or an error is
 * reported with a toast.
 */
package dalneNia.bangladesh.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast10119$AudioCacheServiceReceiver extends BroadcastReceiver {

	public Podcast10119$AudioCacheServiceReceiver(final Podcast10119 activity) {
		this.podcast = activity;

	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		String action = intent.getAction();

		if ("dalneNia.bangladesh.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			// getListAdapter stays null until setupList has bound an adapter, so the redraw is
			// skipped before any playlist is shown.
			BaseAdapter la = (BaseAdapter) this.podcast.getListAdapter();

			if (la != null) {
				la.notifyDataSetChanged();
			}
		} else if ("dalneNia.bangladesh.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"dalneNia.bangladesh.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			String url = intent.getStringExtra("dalneNia.bangladesh.extra.FROM_URI");

			if (url != null && url.length() > 0) {
				int index;

				if (this.podcast.playlist != null) {
					// Only URLs in this activity's playlist are acted on; a download for any other
					// URL gives -1 and is ignored.
					index = this.podcast.playlist.indexOfUri(url);
				} else {
					index = -1;
				}

				if (index != -1) {
					boolean autoplay = intent.getBooleanExtra("dalneNia.bangladesh.extra.AUTOPLAY", false);

					if (autoplay) {
						// Start playing the newly downloaded track.
						if (this.podcast.audioService != null) {
							// The service is given this playlist first, so the TRACK_INDEX sent
							// below refers to it. When the service is unbound, only the intent is
							// sent and bindAudioService binds afterwards.
							this.podcast.audioService.setPlaylist(this.podcast.playlist);
							this.podcast.audioService.setPlayerType(2);
							this.podcast.audioService.setAutoPlay(true);
						}

						Intent startIntent = new Intent("dalneNia.bangladesh.audio.action.PLAY", null,
								this.podcast,
								AudioService.class);

						startIntent.putExtra("dalneNia.bangladesh.extra.TRACK_INDEX", index);
						startIntent.putExtra("dalneNia.bangladesh.extra.PLAYER_TYPE", 2);
						this.podcast.startService(startIntent);

						this.podcast.bindAudioService();
					}
				}
			}
		} else if ("dalneNia.bangladesh.AudioCache.broadcast.DELETED".equals(action)) {
			String url = intent.getStringExtra("dalneNia.bangladesh.extra.FROM_URI");

			if (url != null && url.length() > 0 && this.podcast.playlist != null) {
				int index = this.podcast.playlist.indexOfUri(url);

				if (index != -1) {
					Toast.makeText(this.podcast, R.string.downloaded_file_deleted, Toast.LENGTH_LONG)
							.show();
				}
			}
		} else if ("dalneNia.bangladesh.AudioCache.broadcast.LOADED".equals(action)) {
			String filename = intent.getStringExtra("dalneNia.bangladesh.extra.FILENAME");

			// A load of any other cache file is ignored; only this activity's file starts the
			// metadata task and the redraw.
			if (filename != null && filename.equals("Podcast10119_cache.dat")) {

				// Any earlier task reference is replaced. onStop cancels whichever task is held at
				// that time.
				this.podcast.metadataTask = new CacheLoadedTask(this.podcast);
				if (this.podcast.metadataTask != null) {
					this.podcast.metadataTask.execute();
				}

				// Refresh list items
				BaseAdapter la = (BaseAdapter) (this.podcast.getListAdapter());

				if (la != null) {
					la.notifyDataSetChanged();
				}
			}
		} else if ("dalneNia.bangladesh.AudioCache.broadcast.ERROR".equals(action)) {
			String msg = intent.getStringExtra("dalneNia.bangladesh.extra.ERROR_MESSAGE");

			// A missing or empty message shows nothing.
			if (msg != null && msg.length() > 0) {
				Toast.makeText(this.podcast, msg, Toast.LENGTH_LONG).show();
			}
		}
	}

	final Podcast10119 podcast;
}
