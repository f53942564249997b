package dalneNia.bangladesh.playback;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network and storage checks, answered by Android's ConnectivityManager and Environment for the
 * running application.
 */
final class NetworkState {
	private NetworkState() {
	}

	private static NetworkInfo activeNetwork() {
		try {
			Context app = (Context) Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null);
			ConnectivityManager manager = (ConnectivityManager) app
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			return manager.getActiveNetworkInfo();
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	/** True while a network connection is up. */
	static boolean isConnected() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}

	static boolean isAvailable() { return isConnected(); }
	static boolean isWifiOnly() { return isWifiConnected(); }

	/** True while the connection that is up is Wi-Fi. */
	static boolean isWifiConnected() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** True while external storage is mounted for reading and writing. */
	static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** True while external storage is mounted, for writing or only for reading. */
	static boolean isExternalStorageReadable() {
		return isExternalStorageAvailable()
				|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());
	}
}
