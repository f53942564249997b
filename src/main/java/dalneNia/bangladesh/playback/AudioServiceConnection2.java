package dalneNia.bangladesh.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection2 implements ServiceConnection {
	final Audio50863 audio;

	AudioServiceConnection2(Audio50863 audio) {
		this.audio = audio;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// The binder must be a ServiceBinder wrapping an AudioService. Any other binder throws
		// ClassCastException.
		audio.audioService = (AudioService) ((ServiceBinder) binder)
				.getService();
		audio.serviceBound = true;

		audio.updateSeekBar();
		Playlist.isLoggingEnabled();
		PlayerState playerState = audio.audioService.getState();

		if (playerState == PlayerState.Paused) {
			audio.pauseProgressDisplay();
		}

		if ((audio.playlist != null) && (audio.audioService != null)) {
			Playlist serviceList = audio.audioService.getPlaylist();
			if ((serviceList != null) && (serviceList.size() != 0)) {
				// A non-empty service playlist from the same source replaces the activity's list,
				// so both share one object. The start position resets to 0 and the stored play
				// order is applied.
				if (audio.playlist.isSamePlaylist(serviceList)) {
					audio.playlist = serviceList;
					audio.audioService.setStartPosition(0);
					audio.audioService
							.setPlayOrder(audio.getPlaylistMode());

					audio.getPlaylistMode();

					PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();
					if (adapter != null)
						adapter.setPlaylist(serviceList);
				}
			} else {
				// An empty or missing service playlist is seeded with the activity's own list.
				audio.audioService.setPlaylist(audio.playlist);
				audio.audioService.setStartPosition(0);
				audio.audioService
						.setPlayOrder(audio.getPlaylistMode());
			}

			audio.getPlaylistMode();

			// The list is refreshed (and synced) and the playlist saved only when a sync was requested.
			if (audio.needsSyncWithService) {
				audio.refreshList(audio.getListView());
				audio.savePlaylist();
			}
		}

		// This runs whether or not a playlist was reconciled.
		audio.updateIndicators();
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		audio.serviceBound = false;
	}
};
