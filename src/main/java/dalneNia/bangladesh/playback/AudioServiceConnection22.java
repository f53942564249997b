/*
 * Hands the bound playback service to Audio50951. On connect it stores the service, marks it
 * bound, refreshes the seek bar and, when the service is paused, starts the current-time blink. It
 * then reconciles playlists. It adopts the service's list when that list is non-empty and the
 * same, and otherwise pushes the screen's list to the service. On disconnect only the bound flag
 * is cleared, and the service reference stays set.
 */
package dalneNia.bangladesh.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

final class AudioServiceConnection22 implements ServiceConnection {
	final Audio50951 audio;

	AudioServiceConnection22(Audio50951 audio) {
		this.audio = audio;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// The cast assumes the binder is a ServiceBinder; any other binder throws
		// ClassCastException here.
		audio.audioService = (AudioService) ((ServiceBinder) binder)
				.getService();
		audio.serviceBound = true;

		audio.updateSeekBar();
		Log.d("Audio50951", "audio service connected");
		PlayerState playerState = audio.audioService.getState();

		if (playerState == PlayerState.Paused) {
			audio.startProgressBlink();
		}

		if ((audio.playlist != null) && (audio.audioService != null)) {
			Playlist serviceList = audio.audioService.getPlaylist();
			if ((serviceList != null) && (serviceList.size() != 0)) {
				// A non-empty service playlist from the same source becomes the shared list. The
				// service takes player type 0 and no resume, as the screen gives it.
				if (audio.playlist.isSamePlaylist(serviceList)) {
					audio.playlist = serviceList;
					audio.audioService.setPlayerType(0);
					audio.audioService.setResumeEnabled(false);

					Log.d("Audio50951", "playlist taken from the service");

					PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();
					if (adapter != null)
						adapter.setPlaylist(serviceList);
				}
			} else {
				// A null or empty service list means there is nothing to adopt, so the screen's
				// list is handed to the service with the same settings.
				audio.audioService.setPlaylist(audio.playlist);
				audio.audioService.setPlayerType(0);
				audio.audioService.setResumeEnabled(false);
			}

			Log.d("Audio50951", "service playlist checked");

			// Only when a sync is pending is the list view refreshed and the seek bar updated
			// again, now that the playlist may have changed.
			if (audio.pendingPlaylistSync) {
				audio.refreshList(audio.getListView());
				audio.updateSeekBar();
			}
		}

		audio.updateModeIndicators();
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		audio.serviceBound = false;
	}
};
