/*
 * Applies playlist-manager broadcasts to the host activity. A loaded or expanded playlist replaces
 * the activity's playlist, takes the stored shuffle and repeat modes, and refreshes the list and
 * mode indicators. It is passed to the service when the service had no playlist or was playing
 * this one, and a load also saves it again. A failed load starts an expansion, and expansion
 * results or errors hide the progress spinner.
 */
package dalneNia.bangladesh.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio50894$PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio50894 audio;

	public Audio50894$PlaylistManagerReceiver(Audio50894 host) {
		audio = host;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("dalneNia.bangladesh.Audio50894.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Hand the new playlist to the service only if it is playing our playlist or none.
			boolean equal = (audio.audioService != null)
					&& ((audio.audioService.getPlaylist() == null)
					|| audio.audioService.getPlaylist().isSamePlaylist(audio.playlist));
			// The modes are read before audio.playlist is replaced, so a fallback to the
			// playlist's own mode still sees the old playlist.
			RepeatMode repeatMode = audio.getRepeatMode();
			PlayOrder playOrder = audio.getPlaylistMode();

			Playlist newPlaylist = Audio50894_PlaylistManager.getCurrentPlaylist();
			// A null current playlist leaves the activity and service as they were.
			if (newPlaylist != null) {
				audio.playlist = newPlaylist;
				audio.playlist.setRepeatMode(repeatMode);
				audio.playlist.setPlayOrder(playOrder);

				audio.applyPlaylist(audio.playlist);
				audio.populateList(audio.getListView());
				audio.updateModeIndicators();

				audio.savePlaylist();

				// equal was computed against the old playlist, before the swap.
				if (equal) {
					audio.audioService.setPlaylist(audio.playlist);
					audio.audioService.setStartPosition(0);
				}

				audio.updateSeekBar();

				// Rebuilt controls restart the blink when the service is paused on this playlist.
				if ((audio.audioService != null)
						&& audio.isPlayingPlaylist()
						&& (audio.audioService.getState() == PlayerState.Paused)) {
					audio.startBlinking();
				}
			}
		}
		else if ("dalneNia.bangladesh.Audio50894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// Nothing could be loaded, so the playlist is expanded from the resources instead.
			audio.expandPlaylist();
		}
		else if ("dalneNia.bangladesh.Audio50894.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean equal = (audio.audioService != null)
					&& ((audio.audioService.getPlaylist() == null)
					|| audio.audioService.getPlaylist().isSamePlaylist(audio.playlist));
			RepeatMode repeatMode = audio.getRepeatMode();
			PlayOrder playOrder = audio.getPlaylistMode();

			Playlist newPlaylist = Audio50894_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				audio.playlist = newPlaylist;
				audio.playlist.setRepeatMode(repeatMode);
				audio.playlist.setPlayOrder(playOrder);

				audio.applyPlaylist(audio.playlist);
				audio.populateList(audio.getListView());
				audio.updateModeIndicators();

				if (equal) {
					audio.audioService.setPlaylist(audio.playlist);
					audio.audioService.setStartPosition(0);
				}
			}

			// The spinner is hidden whether or not a playlist arrived.
			audio.hideProgress();
		}
		else if (!"dalneNia.bangladesh.Audio50894.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "dalneNia.bangladesh.Audio50894.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusText = intent.getStringExtra("dalneNia.bangladesh.PlaylistManager.extra.STATUS");
			if (statusText != null) {
				PlaylistStatus status = PlaylistStatus.valueOf(statusText);
				switch (status) {
					case ERROR_EXPANDING:
						audio.hideProgress();
						break;
					default:
						break;
				}
			}
		}
	}
}
