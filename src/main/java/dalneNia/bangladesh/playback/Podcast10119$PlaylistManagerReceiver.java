/*
 * Handles the playlist manager's replies to the activity's LOAD and EXPAND requests. A loaded or
 * expanded playlist replaces the activity's playlist and gets repeat off and the activity's play
 * order. It is then synced to the audio service and rebound to the list. PLAYLIST_NOT_LOADED falls
 * back to expanding from resources, and that result comes back here as PLAYLIST_EXPANDED. An
 * expanding error stops the refresh spinner. The replacement list is read from the manager's
 * static current playlist, not from the intent.
 */
package dalneNia.bangladesh.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast10119$PlaylistManagerReceiver extends BroadcastReceiver {

	public Podcast10119$PlaylistManagerReceiver(final Podcast10119 activity) {
		this.podcast = activity;

	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		String action = intent.getAction();

		if ("dalneNia.bangladesh.Podcast10119.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			boolean playing = true;

			// This is evaluated before the activity's playlist is replaced. It turns false when
			// the service is unbound, or when the service holds a playlist that isn't isSameAs the
			// old one. A bound service with no playlist counts as playing.
			if (this.podcast.audioService == null || this.podcast.audioService.getPlaylist() != null &&
					!this.podcast.audioService.getPlaylist().isSameAs(this.podcast.playlist)) {
				playing = false;
			}

			RepeatMode repeatMode = RepeatMode.OFF;
			PlayOrder playOrder = this.podcast.getPlayMode();
			Playlist loadedPlaylist = Podcast10119_PlaylistManager.getCurrentPlaylist();

			if (loadedPlaylist != null) {
				this.podcast.playlist = loadedPlaylist;
				this.podcast.playlist.setRepeatMode(repeatMode);
				this.podcast.playlist.setPlayOrder(playOrder);
				this.podcast.syncServicePlaylist(this.podcast.playlist);
				this.podcast.setupList(this.podcast.getListView());
				// Unlike the expanded branch, the loaded list is written back through
				// savePlaylist.
				this.podcast.savePlaylist();

				if (playing) {
					this.podcast.audioService.setPlaylist(this.podcast.playlist);
					this.podcast.audioService.setPlayerType(2);
				}

				this.podcast.invalidateOptionsMenu();
			}
		} else if ("dalneNia.bangladesh.Podcast10119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// Playlist was not loaded, so expand the one from the resources.
			this.podcast.expandPlaylist();
		} else if ("dalneNia.bangladesh.Podcast10119.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean playing = true;

			if (this.podcast.audioService == null || this.podcast.audioService.getPlaylist() != null &&
					!this.podcast.audioService.getPlaylist().isSameAs(this.podcast.playlist)) {
				playing = false;
			}

			RepeatMode repeatMode = RepeatMode.OFF;
			PlayOrder playOrder = this.podcast.getPlayMode();
			Playlist expandedPlaylist = Podcast10119_PlaylistManager.getCurrentPlaylist();

			if (expandedPlaylist != null) {
				this.podcast.playlist = expandedPlaylist;
				this.podcast.playlist.setRepeatMode(repeatMode);
				this.podcast.playlist.setPlayOrder(playOrder);
				this.podcast.syncServicePlaylist(this.podcast.playlist);
				this.podcast.setupList(this.podcast.getListView());

				if (playing) {
					this.podcast.audioService.setPlaylist(this.podcast.playlist);
					this.podcast.audioService.setPlayerType(2);
				}

				this.podcast.invalidateOptionsMenu();
			}

			// The spinner started by expandPlaylist is stopped even when the manager has no
			// expanded playlist to hand over.
			this.podcast.hideRefreshProgress();
		} else if ("dalneNia.bangladesh.Podcast10119.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Playlist has been saved.
		} else if ("dalneNia.bangladesh.Podcast10119.PlaylistManager.broadcast.ERROR".equals(action)) {
			String errstr = intent.getStringExtra("dalneNia.bangladesh.PlaylistManager.extra.STATUS");

			if (errstr != null) {
				// valueOf throws IllegalArgumentException for a status string that is not a
				// PlaylistStatus name.
				PlaylistStatus error = PlaylistStatus.valueOf(errstr);

				switch (error) {
					case ERROR_EXPANDING:
						this.podcast.hideRefreshProgress();
						break;

					default:
						// Only handle errors we expect to see.
						break;
				}
			}
		}
	}

	final Podcast10119 podcast;
}
