/*
 * Turns broadcasts from the audio cache service into screen updates for the episode activity it
 * was built with. Every branch except LOADED first checks that the broadcast's URI extra equals
 * the episode's current URI, so events for other tracks are dropped. When a download finishes or
 * the file is already cached, it hides the download bar and refreshes the download menu. It then
 * either starts playback through the audio service, when the autoplay extra is true, or records
 * the downloaded state. In both cases it writes the state into the cache by track index when the
 * audio service reports one. The other branches set the status text for deletion, cancellation,
 * errors and named state changes.
 */
package dalneNia.bangladesh.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast10119_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
	/**
	 * The activity whose fields and methods every branch reads and writes; the receiver keeps no
	 * state of its own.
	 */
	final Podcast10119_Episode episode;
	public Podcast10119_Episode$AudioCacheServiceReceiver(Podcast10119_Episode episode) {
		super();
		this.episode=episode;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		String action=intent.getAction();
		if ("dalneNia.bangladesh.AudioCache.broadcast.LOADED".equals(action)) {
			String cacheFile=intent.getStringExtra("dalneNia.bangladesh.extra.FILENAME");
			// LOADED matches on the cache file name rather than a track URI, so it refreshes the
			// menu whichever track is shown.
			if (cacheFile!=null && cacheFile.equals("Podcast10119_cache.dat")) 
				this.episode.updateDownloadMenu();
		}
		else if ("dalneNia.bangladesh.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			String fromUri=intent.getStringExtra("dalneNia.bangladesh.extra.FROM_URI");
			if (fromUri!=null && fromUri.length()>0 && 
				fromUri.equals(this.episode.getCurrentUri())) 
			{
				this.episode.updateDownloadMenu();
			}
		}
		else if ("dalneNia.bangladesh.AudioCache.broadcast.DOWNLOADED".equals(action) || 
			"dalneNia.bangladesh.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) 
		{
			String fromUri=intent.getStringExtra("dalneNia.bangladesh.extra.FROM_URI");
			if (fromUri!=null && fromUri.length()>0 && 
				fromUri.equals(this.episode.getCurrentUri())) 
			{
				// The progress bar is looked up once and stored on the activity, so later
				// broadcasts reuse it.
				if (this.episode.downloadProgress==null) 
					this.episode.downloadProgress=(ProgressBar)this.episode
						.findViewById(R.id.download_progress);
				if (this.episode.downloadProgress!=null) 
					this.episode.downloadProgress.setVisibility(View.GONE);
				this.episode.updateDownloadMenu();
				if (intent.getBooleanExtra("dalneNia.bangladesh.extra.AUTOPLAY", 
					false)) 
				{
					Intent playIntent=new Intent("dalneNia.bangladesh.audio.action.PLAY", null, 
						this.episode.getApplicationContext(), AudioService.class);
					this.episode.updateStatus(CacheState.PLAYING);
					if (fromUri!=null && this.episode.audioCache!=null && 
						this.episode.playlist!=null) 
					{
						// An index of -1 means no audio service is bound; the state is then set
						// for the URI as a whole instead of for one playlist position.
						int index=this.episode.audioService!=null ? 
							this.episode.audioService.getTrackIndex() : -1;
						if (index!=-1) 
							this.episode.audioCache.setItemStatusAt(fromUri, index, 
								CacheState.PLAYING);
						else this.episode.audioCache.setStatus(fromUri, 
							CacheState.PLAYING);
					}
					// The index sent is the activity's, not the service's, so the service plays
					// the track shown on screen.
					playIntent.putExtra("dalneNia.bangladesh.extra.TRACK_INDEX", 
						this.episode.trackIndex);
					playIntent.putExtra("dalneNia.bangladesh.extra.PLAYER_TYPE", 
						2);
					this.episode.startAudioService(playIntent);
				}
				else {
					this.episode.updateStatus(CacheState.DOWNLOADED);
					if (fromUri!=null && this.episode.audioCache!=null && 
						this.episode.playlist!=null) 
					{
						int index=this.episode.audioService!=null ? 
							this.episode.audioService.getTrackIndex() : -1;
						if (index!=-1) 
							this.episode.audioCache.setItemStatusAt(fromUri, index, 
								CacheState.DOWNLOADED);
						else this.episode.audioCache.setStatus(fromUri, 
							CacheState.DOWNLOADED);
					}
				}
			}
		}
		else if ("dalneNia.bangladesh.AudioCache.broadcast.DELETED".equals(action)) {
			String fromUri=intent.getStringExtra("dalneNia.bangladesh.extra.FROM_URI");
			if (fromUri!=null && fromUri.length()>0 && 
				fromUri.equals(this.episode.getCurrentUri())) 
			{
				this.episode.setStatusText(context.getString(R.string.status_deleted));
				// The delete message stays for 4.5 seconds before the posted task clears it;
				// without a handler it stays until something else sets the text.
				if (this.episode.handler!=null) 
					this.episode.handler.postDelayed(new ClearStatusTask(this), 4500L);
				Toast.makeText(this.episode, context.getString(R.string
					.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			}
		}
		else if ("dalneNia.bangladesh.AudioCache.broadcast.CANCELLED".equals(action)) {
			String fromUri=intent.getStringExtra("dalneNia.bangladesh.extra.FROM_URI");
			if (fromUri!=null && fromUri.length()>0 && 
				fromUri.equals(this.episode.getCurrentUri())) 
			{
				this.episode.updateStatus(CacheState.CANCELLED);
				this.episode.updateDownloadMenu();
			}
		}
		else if ("dalneNia.bangladesh.AudioCache.broadcast.ERROR".equals(action)) {
			String fromUri=intent.getStringExtra("dalneNia.bangladesh.extra.FROM_URI");
			if (fromUri!=null && fromUri.length()>0 && 
				fromUri.equals(this.episode.getCurrentUri())) 
			{
				String error=intent.getStringExtra("dalneNia.bangladesh.extra.ERROR_MESSAGE");
				// A non-empty error message is shown inside the error_message string; an absent or
				// empty one falls back to the ERROR state's label.
				if (error!=null && error.length()>0) 
					this.episode.setStatusText(context.getString(R.string.error_message, error));
				else this.episode.updateStatus(CacheState.ERROR);
				this.episode.updateDownloadMenu();
			}
		}
		else if ("dalneNia.bangladesh.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			String file=intent.getStringExtra("dalneNia.bangladesh.extra.FILE");
			if (file!=null && file.length()>0 && 
				file.equals(this.episode.getCurrentUri())) 
			{
				String status=intent.getStringExtra("dalneNia.bangladesh.extra.STATUS");
				if (status!=null) {
					// valueOf throws IllegalArgumentException when the STATUS extra names no
					// CacheState constant.
					CacheState state=CacheState.valueOf(status);
					this.episode.updateStatus(state);
					this.episode.updateDownloadMenu();
				}
			}
		}
	}
}
