package dalneNia.bangladesh.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * AudioService connection
 * 
 */
final class PlaybackServiceConnection implements ServiceConnection {
	PlaybackServiceConnection(final Audio50893 parent) {
		this.parent = parent;
	}

	public final void onServiceConnected(final ComponentName className,
			final IBinder service) {
		// Keep a reference to the bound service.
		parent.audioService = (AudioService) ((ServiceBinder) service).getService();
		parent.audioServiceBound = true;
		// Update user controls.
		parent.updateControls();
		Audio50893.logState();
		
		// The local resources are released when the player is found paused on binding.
		if (parent.audioService.getState() == PlayerState.Paused) {
			parent.releaseResources();
		}
		
		if ((parent.playlist != null) && (parent.audioService != null)) {
			final Playlist serviceList = parent.audioService.getPlaylist();
			// An empty service takes this screen's playlist and starts at item 0.
			if ((serviceList == null) || (serviceList.size() == 0)) {
				// Pass playlist to service.
				parent.audioService.setPlaylist(parent.playlist);
				// Select the first item.
				parent.audioService.selectItem(0);
				parent.audioService.setDisplayMode(Audio50893.refreshDisplayMode());
			} else {
				// Adopt the service's playlist if it matches the current one.
				if (parent.playlist.isEquivalentTo(serviceList)) {
					parent.playlist = serviceList;
					parent.audioService.selectItem(0);
					parent.audioService.setDisplayMode(Audio50893.refreshDisplayMode());
					Audio50893.refreshDisplayMode();
					// Inform adapter.
					final PlaylistListAdapter adapter = (PlaylistListAdapter) parent
							.getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}
			}
			Audio50893.refreshDisplayMode();
			// A start asked for before binding runs now, then is cleared so it runs only once.
			if (parent.pendingStart) {
					parent.startPending();
					parent.clearPending();
			}
		}
		parent.refreshList();
	}

	/**
	 * Only the flag changes; audioService keeps its last reference.
	 */
	public final void onServiceDisconnected(final ComponentName className) {
		// Connection to the service was lost.
		parent.audioServiceBound = false;
	}

	private final Audio50893 parent;
}
