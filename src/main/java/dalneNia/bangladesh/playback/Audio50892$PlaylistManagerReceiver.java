/*
 * Applies playlist-manager broadcasts to the activity. Both the load and the expand results go
 * through seekAndReplaceCurrentTrack. It adopts the manager's shared current playlist with the
 * stored repeat and shuffle modes, after which the list and indicators are refreshed. A failed
 * load starts an expansion instead, and an expansion error only hides the refresh throbber.
 * wasPlayingPlaylist is computed before the replacement because the replacement changes the
 * activity's playlist and can change the service's.
 */
package dalneNia.bangladesh.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio50892$PlaylistManagerReceiver extends BroadcastReceiver {
	/** Activity to receive the calls. */
	private final Audio50892 owner;

	/**
	 * Constructor.
	 */
	public Audio50892$PlaylistManagerReceiver(Audio50892 audio) {
		owner = audio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if ("dalneNia.bangladesh.Audio50892.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// True when the service has no playlist yet or holds the same playlist as the
			// activity. Only then is the service pointed at the newly loaded playlist below.
			boolean wasPlayingPlaylist = owner.audioService != null && (owner.audioService.getPlaylist() == null ||
				owner.audioService.getPlaylist().isSamePlaylist(owner.playlist));
			
			// False means the manager had no current playlist. The list, the indicators and the
			// saved file are then left exactly as they were.
			if (seekAndReplaceCurrentTrack()) {
				owner.refreshListAdapter(owner.getListView());
				owner.updateIndicators();
				
				// A loaded playlist is written back through the manager straight away. The
				// expanded branch skips this because expandPlaylist already asks for
				// SAVE_AFTER_EXPANDING.
				owner.savePlaylist();
				if (wasPlayingPlaylist) {
					owner.audioService.setPlaylist(owner.playlist);
					owner.audioService.setPlayerType(0);
				}
				
				owner.updateSeekBar();
				// After a reload while the service is paused on this playlist, the blink restarts
				// so the time label keeps showing the pause.
				if (owner.audioService != null && owner.isPlayingPlaylist() &&
						owner.audioService.getState() == PlayerState.Paused) {
					owner.startProgressBlink();
		 		}
			}
			
		} else if ("dalneNia.bangladesh.Audio50892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// When no saved playlist could be loaded, the playlist is built afresh by asking the
			// manager to expand it.
			owner.expandPlaylist();
		} else if ("dalneNia.bangladesh.Audio50892.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean wasPlayingPlaylist = owner.audioService != null && (owner.audioService.getPlaylist() == null ||
				owner.audioService.getPlaylist().isSamePlaylist(owner.playlist));
			
			if (seekAndReplaceCurrentTrack()) {
				owner.refreshListAdapter(owner.getListView());
				owner.updateIndicators();
				if (wasPlayingPlaylist) {
					owner.audioService.setPlaylist(owner.playlist);
					owner.audioService.setPlayerType(0);
				}
			}
			// Runs whether or not a playlist arrived, so the throbber started by expandPlaylist is
			// always hidden.
			owner.hideRefreshProgress();
			
		} else if ("dalneNia.bangladesh.Audio50892.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Nothing to do.
		} else if ("dalneNia.bangladesh.Audio50892.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status = intent.getStringExtra("dalneNia.bangladesh.PlaylistManager.extra.STATUS");
			if (status != null) {
				// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
				// constant. Only ERROR_EXPANDING has an effect here, and every other status is
				// ignored.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
				switch (playlistStatus) {
				case ERROR_EXPANDING:
					owner.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * Takes over the playlist from the playlist manager with the current modes.
	 * 
	 * @return False if the playlist manager had no playlist.
	 */
	private boolean seekAndReplaceCurrentTrack() {
		RepeatMode repeatMode = owner.getRepeatMode();
		PlayOrder playlistMode = owner.getPlaylistMode();
		
		// Already set the playlist - see expandPlaylist().
		Playlist currentPlaylist = Audio50892_PlaylistManager.getCurrentPlaylist();
		boolean replaced = false;
		// A null shared playlist means the manager has nothing yet. The activity then keeps its
		// old playlist and the caller skips the refresh.
		if (currentPlaylist != null) {
			owner.playlist = currentPlaylist;
			// The stored modes override whatever the manager's copy carried, so the user's repeat
			// and shuffle choices survive a reload.
			owner.playlist.setRepeatMode(repeatMode);
			owner.playlist.setPlayOrder(playlistMode);
			// Hands the new playlist to the service and moves the playing track's index over, as
			// far as replaceServicePlaylist allows.
			owner.replaceServicePlaylist(owner.playlist);
			replaced = true;
		}
		return replaced;
	}
}
