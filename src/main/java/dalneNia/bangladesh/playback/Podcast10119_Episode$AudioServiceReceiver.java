/*
 * Mirrors the audio service's broadcasts onto the episode screen. A state change drives the
 * controls only when it comes from player type 2 and the playlist's current index and item match
 * the track shown. Otherwise the progress is reset and the play button shown. Position changes
 * move the seek bar and store the position in the cache. A track change switches the screen to the
 * new index.
 */
package dalneNia.bangladesh.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

public class Podcast10119_Episode$AudioServiceReceiver extends BroadcastReceiver {
	final Podcast10119_Episode episode;
	public Podcast10119_Episode$AudioServiceReceiver(Podcast10119_Episode episode) {
		super();
		this.episode=episode;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		String action=intent.getAction();
		if ("dalneNia.bangladesh.broadcast.STATE_CHANGED".equals(action)) {
			String state=intent.getStringExtra("dalneNia.bangladesh.extra.STATE");
			int playerType=intent.getIntExtra("dalneNia.bangladesh.extra.PLAYER_TYPE", 0);
			Parcelable parcelable=intent.getParcelableExtra("dalneNia.bangladesh.extra.CURRENT_ITEM");
			AudioItem currentItem=(AudioItem)parcelable;
			// All conditions must hold: for example, if the playlist is at index 3 while the
			// screen shows track 2, the else branch resets the display, as it also does for any
			// other player type.
			if (playerType==2 && 
				(this.episode.playlist!=null && currentItem!=null && 
				this.episode.playlist.getCurrentIndex()==this.episode.trackIndex &&
				currentItem.isSameAs(this.episode.playlist.getCurrentItem()))) 
			{
				// valueOf throws when the STATE extra is null or names no PlayerState; the same
				// string is parsed again below for the goto item.
				PlayerState playerState=PlayerState.valueOf(state);
				this.episode.updatePlayControls(playerState==PlayerState.Playing);
				if (playerState==PlayerState.Playing) {
					this.episode.refreshProgress();
					this.episode.stopProgressBlink();
					this.episode.updateStatus(this.episode.resolveStatus(this.episode.getCurrentUri(), 
						CacheState.PLAYING));
				}
				else if (playerState==PlayerState.Paused) {
					this.episode.startProgressBlink();
					this.episode.updateStatus(CacheState.PAUSED);
				}
				else if (playerState==PlayerState.Stopped) {
					this.episode.resetProgress();
					this.episode.stopProgressBlink();
					this.episode.updateStatus(this.episode.resolveStatus(this.episode.getCurrentUri(), 
						CacheState.STOPPED));
				}
				else if (playerState==PlayerState.Preparing) {
					this.episode.stopProgressBlink();
					if (this.episode.playlist!=null) {
						AudioItem curItem=this.episode.playlist.getItem(this.episode.trackIndex);
						// Buffering text is shown only for remote items that the cache does not
						// hold, or when no cache is bound.
						if (curItem!=null && curItem.isRemote()) {
							if (this.episode.audioCache==null || 
								!this.episode.audioCache.isCached(curItem.getUri())) 
							{
								this.episode.setStatusText(this.episode.getString(R.string.buffering));
							}
						}
					}
				}
				if (PlayerState.valueOf(state)==PlayerState.Playing) 
					this.episode.updateGotoItem();
			}
			else {
				this.episode.resetProgress();
				this.episode.updatePlayControls(false);
				this.episode.stopProgressBlink();
			}
		}
		else if ("dalneNia.bangladesh.broadcast.POSITION_CHANGED".equals(action)) {
			String uri=intent.getStringExtra("dalneNia.bangladesh.extra.FILE");
			if (this.episode.isCurrentTrack(uri)) {
				int pos=intent.getIntExtra("dalneNia.bangladesh.extra.SEEK_POSITION", 0);
				if (this.episode.getSeekBar()!=null) {
					// Writes through the seekBar field, which the getSeekBar call just above has
					// filled.
					this.episode.seekBar.setProgress(pos);
					this.episode.setCurrentTime(TimeFormatter.formatMillis(pos));
				}
				// The stored position is what restoreProgress and refreshProgress later put back
				// on the seek bar for this URI.
				if (this.episode.audioCache!=null) 
					this.episode.audioCache.setProgress(uri, pos);
			}
		}
		else if ("dalneNia.bangladesh.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {}
		else if ("dalneNia.bangladesh.broadcast.TRACK_CHANGED".equals(action)) {
			int index=intent.getIntExtra("dalneNia.bangladesh.extra.TRACK_INDEX", -1);
			// The screen switches only when the index differs from the one shown; -1 from a
			// missing extra also triggers showTrack, which ignores an index with no item.
			if (index!=this.episode.trackIndex) this.episode.showTrack(index);
		}
		else if ("dalneNia.bangladesh.broadcast.ERROR".equals(action)) {
			// Errors show as a status only while the audio service is bound.
			if (this.episode.audioService!=null) this.episode.updateStatus(CacheState.ERROR);
		}
	}
}
