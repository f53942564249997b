package dalneNia.bangladesh.playback;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a uri (EXTRA_FROM_URI) into a file (EXTRA_TO_PATH) on its worker thread, one at a
 * time, broadcasting DOWNLOADING, PROGRESS (bytes of total), then DOWNLOADED, CANCELLED or ERROR.
 * The transfer goes to a ".part" file that becomes the target only once it is complete.
 * A CANCEL intent is seen at once and stops the downloads of its uri that were asked for before it.
 */
public class FileDownloader extends IntentService {
	static final String ACTION_CANCEL = "dalneNia.bangladesh.FileDownloader.action.CANCEL";
	static final String BROADCAST_DOWNLOADING = "dalneNia.bangladesh.FileDownloader.broadcast.DOWNLOADING",
			BROADCAST_PROGRESS = "dalneNia.bangladesh.FileDownloader.broadcast.PROGRESS",
			BROADCAST_DOWNLOADED = "dalneNia.bangladesh.FileDownloader.broadcast.DOWNLOADED",
			BROADCAST_CANCELLED = "dalneNia.bangladesh.FileDownloader.broadcast.CANCELLED",
			BROADCAST_ERROR = "dalneNia.bangladesh.FileDownloader.broadcast.ERROR";
	static final String EXTRA_PROGRESS_BYTES = "dalneNia.bangladesh.extra.PROGRESS_BYTES",
			EXTRA_TOTAL_BYTES = "dalneNia.bangladesh.extra.TOTAL_BYTES";

	private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The mark is set before the intent is queued, so a running download sees it; the queued
		// CANCEL clears it once the downloads asked for before it are done.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())
				&& intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI) != null) {
			cancelled.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		if (ACTION_CANCEL.equals(intent.getAction())) {
			cancelled.remove(fromUri);
			return;
		}
		if (fromUri == null || toPath == null) {
			return;
		}
		File target = new File(toPath);
		Intent done = broadcast(BROADCAST_DOWNLOADED, fromUri, toPath);
		done.putExtra(AudioCacheService.EXTRA_AUTOPLAY,
				intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
		// A complete file is kept unless overwriting is asked for
		if (target.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
			sendBroadcast(done);
			return;
		}
		sendBroadcast(broadcast(BROADCAST_DOWNLOADING, fromUri, toPath));
		File part = new File(toPath + ".part");
		URLConnection connection = null;
		try {
			connection = new URL(fromUri).openConnection();
			String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			if (connection instanceof HttpURLConnection) {
				HttpURLConnection http = (HttpURLConnection) connection;
				if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException(http.getResponseCode() + " " + http.getResponseMessage());
				}
			}
			String type = connection.getContentType();
			ArrayList<String> refused = intent.getStringArrayListExtra(
					AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
			if (type != null && refused != null
					&& refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
				throw new IOException("Unacceptable content type " + type);
			}
			long total = Math.max(connection.getContentLengthLong(), 0), loaded = 0, shown = 0;
			target.getParentFile().mkdirs();
			try (InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[8192];
				int count;
				while (!cancelled.contains(fromUri) && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					loaded += count;
					// At most two progress broadcasts a second, and one at the end
					if (SystemClock.uptimeMillis() - shown >= 500 || loaded == total) {
						shown = SystemClock.uptimeMillis();
						sendBroadcast(broadcast(BROADCAST_PROGRESS, fromUri, toPath)
								.putExtra(EXTRA_PROGRESS_BYTES, loaded).putExtra(EXTRA_TOTAL_BYTES, total));
					}
				}
			}
			if (cancelled.contains(fromUri)) {
				part.delete();
				sendBroadcast(broadcast(BROADCAST_CANCELLED, fromUri, toPath));
				return;
			}
			if (!part.renameTo(target)) {
				throw new IOException("Cannot write " + toPath);
			}
			sendBroadcast(done);
		} catch (IOException e) {
			part.delete();
			Intent error = broadcast(BROADCAST_ERROR, fromUri, toPath);
			error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE,
					e.getMessage() != null ? e.getMessage() : e.toString());
			sendBroadcast(error);
		} finally {
			if (connection instanceof HttpURLConnection) {
				((HttpURLConnection) connection).disconnect();
			}
		}
	}

	private Intent broadcast(String action, String fromUri, String toPath) {
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
		return broadcast;
	}
}
