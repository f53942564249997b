/*
 * Each entry lives in an insertion-ordered map keyed by uri, and every public method except the
 * path helpers locks the instance. Getters never add entries: an unknown uri reads as
 * CacheItem.empty(). Setters go through entry(), which creates the entry on first use. toBytes and
 * fromBytes define the one binary form, used both for the file and for parcels.
 */
package dalneNia.bangladesh.playback;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * In-memory audio cache: one CacheItem per uri. Setting a value for an unknown uri adds its
 * entry. Its index (uri, file, state, cached flag and position of each entry) is what
 * AudioCacheSaver writes to file and AudioCacheLoader reads back.
 */
public final class AudioCacheMap implements PlaylistLoader, Parcelable {
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Insertion order is kept, so toBytes writes entries in the order they were first added and
	 * fromBytes restores that order.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private CacheListener listener;

	@Override
	public synchronized void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// Returning the shared empty item instead of null lets callers read fields directly, and
		// contains stays false for this uri.
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * Not synchronized itself: setters call it while holding the lock, and fromBytes calls it on a
	 * map no other thread can see yet.
	 */
	private CacheItem entry(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem(uri);
			items.put(uri, item);
		}
		return item;
	}

	@Override
	public synchronized CacheState getStatus(String uri) {
		return getItem(uri).state;
	}

	@Override
	public synchronized boolean contains(String uri) {
		return items.containsKey(uri);
	}

	@Override
	public synchronized int getProgress(String uri) {
		return getItem(uri).progress;
	}

	/** The name of the entry's local file, "" when it has none. */
	@Override
	public synchronized String getTitle(String uri) {
		return new File(getItem(uri).file).getName();
	}

	@Override
	public synchronized String getFilePath(String uri) {
		return getItem(uri).file;
	}

	/** A name made from the uri's hash and its last path segment, in the cache folder. */
	@Override
	public String getTargetPath(String uri) {
		String name = Uri.parse(uri).getLastPathSegment();
		// For a uri whose hashCode is 0x1a2b and whose last segment is "a b.mp3", the name becomes
		// "1a2b_a_b.mp3". A negative hash gives eight hex digits, and a uri with no path segment
		// ends in "_audio".
		name = Integer.toHexString(uri.hashCode()) + "_" + (name != null ? name : "audio");
		return new File(getCacheFolder(), name.replaceAll("[^\\w.-]", "_")).getPath();
	}

	/** The app's own folder on external storage. */
	@Override
	public String getCacheFolder() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/dalneNia.bangladesh.playback/cache").getPath();
	}

	@Override
	public synchronized boolean isCached(String uri) {
		return getItem(uri).cached;
	}

	@Override
	public synchronized void setStatus(String uri, CacheState status) {
		CacheItem item = entry(uri);
		// The listener hears only real changes, so setting the same state twice notifies once. The
		// call runs while the lock is held.
		if (item.state != status) {
			item.state = status;
			if (listener != null) {
				listener.onStatusChanged(uri, status);
			}
		}
	}

	@Override
	public synchronized void setCached(String uri, boolean cached) {
		entry(uri).cached = cached;
	}

	@Override
	public synchronized void setProgress(String uri, int progress) {
		entry(uri).progress = progress;
	}

	/** Entries are kept by uri, so the playlist position picks no other entry. */
	@Override
	public void setItemStatusAt(String uri, int position, CacheState status) {
		// The position is ignored; the uri alone selects the entry.
		setStatus(uri, status);
	}

	@Override
	public synchronized void setTargetPath(String uri, String targetPath) {
		entry(uri).file = targetPath;
	}

	synchronized byte[] toBytes() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			// The layout is an int count, then for each entry the uri, file and state name as
			// modified UTF-8, the cached flag and the progress int.
			out.writeInt(items.size());
			for (CacheItem item : items.values()) {
				out.writeUTF(item.uri);
				out.writeUTF(item.file);
				out.writeUTF(item.state.name());
				out.writeBoolean(item.cached);
				out.writeInt(item.progress);
			}
		} catch (IOException e) {
			// Writing to a byte array does not fail in practice, so the exception is rethrown
			// unchecked rather than declared.
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	static AudioCacheMap fromBytes(byte[] data) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		// A count of zero or less gives an empty map. A truncated array throws EOFException, and
		// an unknown state name makes valueOf throw IllegalArgumentException. A repeated uri
		// reuses its entry, so its later values win.
		for (int count = in.readInt(); count > 0; count--) {
			CacheItem item = map.entry(in.readUTF());
			item.file = in.readUTF();
			item.state = CacheState.valueOf(in.readUTF());
			item.cached = in.readBoolean();
			item.progress = in.readInt();
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The parcel carries the same bytes as the file, so the listener is not carried and the
		// receiving side gets a map without one.
		dest.writeByteArray(toBytes());
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			try {
				return fromBytes(source.createByteArray());
			} catch (IOException e) {
				// Creator methods cannot throw checked exceptions, so bad bytes surface as an
				// unchecked error.
				throw new IllegalStateException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
