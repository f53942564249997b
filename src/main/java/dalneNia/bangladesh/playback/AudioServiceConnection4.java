package dalneNia.bangladesh.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection4 implements ServiceConnection {
	final AudioPlayerActivity audio;

	AudioServiceConnection4(AudioPlayerActivity audio) {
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
		AudioPlayerActivity.refreshPlaybackState();
		PlayerState playerState = audio.audioService.getState();

		if (playerState == PlayerState.Paused) {
			AudioPlayerActivity.applyPausedState(audio);
		}

		if ((audio.playlist != null) && (audio.audioService != null)) {
			Playlist serviceList = audio.audioService.getPlaylist();
			if ((serviceList != null) && (serviceList.size() != 0)) {
				// A non-empty service playlist from the same source replaces the activity's list,
				// so both share one object. The index resets to 0 and the saved position is
				// applied.
				if (audio.playlist.hasSameSource(serviceList)) {
					audio.playlist = serviceList;
					audio.audioService.setCurrentIndex(0);
					audio.audioService
							.applySavedPosition(AudioPlayerActivity.readSavedPosition());

					AudioPlayerActivity.readSavedPosition();

					PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();
					if (adapter != null)
						adapter.setPlaylist(serviceList);
				}
			} else {
				// An empty or missing service playlist is seeded with the activity's own list.
				audio.audioService.setPlaylist(audio.playlist);
				audio.audioService.setCurrentIndex(0);
				audio.audioService
						.applySavedPosition(AudioPlayerActivity.readSavedPosition());
			}

			AudioPlayerActivity.readSavedPosition();

			// List position and state are restored only when a sync was requested.
			if (audio.pendingPlaylistSync) {
				AudioPlayerActivity.restorePlaylistPosition(audio);
				AudioPlayerActivity.restoreListState(audio);
			}
		}

		// This runs whether or not a playlist was reconciled.
		AudioPlayerActivity.finishServiceConnect(audio);
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		audio.serviceBound = false;
	}
};
