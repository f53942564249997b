/*
 * Shows the file downloader's progress, cancellation and errors for the episode screen's current
 * track, ignoring broadcasts whose URI extra names another track. Progress with a known total
 * drives both the status text and the download bar; without one only the byte count is shown.
 * Every handled event ends by refreshing the download menu, so its items follow the new state.
 */
package dalneNia.bangladesh.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast10119_Episode$FileDownloaderReceiver extends BroadcastReceiver {
	final Podcast10119_Episode episode;
	public Podcast10119_Episode$FileDownloaderReceiver(Podcast10119_Episode episode) {
		super();
		this.episode=episode;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		String action=intent.getAction();
		if ("dalneNia.bangladesh.FileDownloader.broadcast.PROGRESS".equals(action)) {
			String fromUri=intent.getStringExtra("dalneNia.bangladesh.extra.FROM_URI");
			if (fromUri!=null && fromUri.length()>0 && 
				fromUri.equals(this.episode.getCurrentUri())) 
			{
				long bytesLoaded=intent.getLongExtra("dalneNia.bangladesh.extra.PROGRESS_BYTES", 0);
				long totalBytes=intent.getLongExtra("dalneNia.bangladesh.extra.TOTAL_BYTES", 0);
				// A total of 0 (the default when the extra is absent) means no size is known, so
				// no bar can be scaled and only the bytes loaded are reported.
				if (totalBytes>0) {
					this.episode.setStatusText(TimeFormatter.formatByteProgress(context, bytesLoaded, totalBytes, 
						context.getString(R.string.downloading_x_of_y_bytesize)));
					// Both counts go through the same conversion so progress and max share one
					// scale on the bar.
					int progress=TimeFormatter.toProgressUnits(bytesLoaded), max=TimeFormatter
						.toProgressUnits(totalBytes);
					if (this.episode.downloadProgress==null) 
						this.episode.downloadProgress=(ProgressBar)this.episode
							.findViewById(R.id.download_progress);
					if (this.episode.downloadProgress!=null) {
						this.episode.downloadProgress.setMax(max);
						this.episode.downloadProgress.setProgress(progress);
						// The bar hides once progress reaches max, as when a finished download
						// converts both counts to the same value.
						this.episode.downloadProgress.setVisibility(progress<max ? View.VISIBLE : 
							View.GONE);
					}
				}
				else {
					this.episode.setStatusText(TimeFormatter.formatByteCount(context, bytesLoaded, 
						context.getString(R.string.downloading_x_bytesize)));
				}
				this.episode.updateDownloadMenu();
			}
		}
		else if ("dalneNia.bangladesh.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String fromUri=intent.getStringExtra("dalneNia.bangladesh.extra.FROM_URI");
			if (fromUri!=null && fromUri.length()>0 && 
				fromUri.equals(this.episode.getCurrentUri())) 
			{
				// The bar is hidden on cancel and on error, so a partial bar does not stay on
				// screen after the download has ended.
				this.episode.updateStatus(CacheState.CANCELLED);
				if (this.episode.downloadProgress==null) 
					this.episode.downloadProgress=(ProgressBar)this.episode
						.findViewById(R.id.download_progress);
				if (this.episode.downloadProgress!=null) 
					this.episode.downloadProgress.setVisibility(View.GONE);
				this.episode.updateDownloadMenu();
			}
		}
		else if ("dalneNia.bangladesh.FileDownloader.broadcast.ERROR".equals(action)) {
			String fromUri=intent.getStringExtra("dalneNia.bangladesh.extra.FROM_URI");
			if (fromUri!=null && fromUri.length()>0 && 
				fromUri.equals(this.episode.getCurrentUri())) 
			{
				String error=intent.getStringExtra("dalneNia.bangladesh.extra.ERROR_MESSAGE");
				if (error!=null && error.length()>0) 
					this.episode.setStatusText(context.getString(R.string.error_message, error));
				else this.episode.updateStatus(CacheState.ERROR);
				if (this.episode.downloadProgress==null) 
					this.episode.downloadProgress=(ProgressBar)this.episode
						.findViewById(R.id.download_progress);
				if (this.episode.downloadProgress!=null) 
					this.episode.downloadProgress.setVisibility(View.GONE);
				this.episode.updateDownloadMenu();
			}
		}
	}
}
