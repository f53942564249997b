package dalneNia.bangladesh.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection22 implements ServiceConnection {
	final AudioPlayerActivityAlt audio;

	AudioServiceConnection22(AudioPlayerActivityAlt audio) {
		this.audio = audio;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// The binder must be a ServiceBinder wrapping an AudioService, or the cast throws
		// ClassCastException.
		audio.audioService = (AudioService) ((ServiceBinder) binder)
				.getService();
		audio.serviceBound = true;

		audio.updateSeekBar();
		AudioPlayerActivityAlt.refreshPlaybackState();
		PlayerState playerState = audio.audioService.getState();

		if (playerState == PlayerState.Paused) {
			AudioPlayerActivityAlt.applyPausedState(audio);
		}

		if ((audio.playlist != null) && (audio.audioService != null)) {
			Playlist serviceList = audio.audioService.getPlaylist();
			if ((serviceList != null) && (serviceList.size() != 0)) {
				// A non-empty service playlist from the same source becomes the shared list. The
				// index resets to 0 and the saved position is applied.
				if (audio.playlist.hasSameSource(serviceList)) {
					audio.playlist = serviceList;
					audio.audioService.setCurrentIndex(0);
					audio.audioService
							.applySavedPosition(AudioPlayerActivityAlt.readSavedPosition());

					AudioPlayerActivityAlt.readSavedPosition();

					PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();
					if (adapter != null)
						adapter.setPlaylist(serviceList);
				}
			} else {
				// An empty or missing service playlist is seeded with the activity's list.
				audio.audioService.setPlaylist(audio.playlist);
				audio.audioService.setCurrentIndex(0);
				audio.audioService
						.applySavedPosition(AudioPlayerActivityAlt.readSavedPosition());
			}

			AudioPlayerActivityAlt.readSavedPosition();

			// List position and state are restored only if a sync is pending.
			if (audio.pendingPlaylistSync) {
				AudioPlayerActivityAlt.restorePlaylistPosition(audio);
				AudioPlayerActivityAlt.restoreListState(audio);
			}
		}

		// This runs even when no playlist was reconciled.
		AudioPlayerActivityAlt.finishServiceConnect(audio);
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		audio.serviceBound = false;
	}
};
