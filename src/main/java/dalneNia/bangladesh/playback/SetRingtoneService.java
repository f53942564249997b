package dalneNia.bangladesh.playback;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a playlist track as the ringtone, notification or alarm sound, as the screens' context
 * menus ask. The track (an asset in the playlist's folder, or a file on the web) is copied into
 * MediaStore, in the public folder of external storage for that sound type, and made the default
 * with RingtoneManager. The answer is a RINGTONE_SET or an ERROR broadcast (with the
 * message in ERROR_MESSAGE).
 */
public class SetRingtoneService extends IntentService {
	public static final String AUDIO_ITEM = "dalneNia.bangladesh.SetRingtoneService.AUDIO_ITEM";
	public static final String AUDIO_FOLDER = "dalneNia.bangladesh.SetRingtoneService.AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = "dalneNia.bangladesh.SetRingtoneService.RINGTONE_TYPE";
	public static final String RINGTONE_SET = "dalneNia.bangladesh.SetRingtoneService.RINGTONE_SET";
	public static final String ERROR = "dalneNia.bangladesh.SetRingtoneService.ERROR";
	public static final String EXTRA_ERROR_MESSAGE = "dalneNia.bangladesh.extra.ERROR_MESSAGE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String soundType = getString(type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
				: type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone);
		String error;
		// The same checks as the screens make before they start this service.
		if (item == null || item.isDisabled()) {
			error = getString(R.string.error_could_not_get_selected_item);
		} else if (item.getTrackType().isLiveStream()) {
			error = getString(R.string.unable_to_set_live_stream, soundType);
		} else if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			error = getString(R.string.unable_to_set_no_external_storage, soundType);
		} else if (type == RingtoneManager.TYPE_RINGTONE && !hasTelephony()) {
			// A device that only has wifi rings for nothing.
			error = getString(R.string.unable_to_set_ringtone_on_wifi);
		} else {
			error = setSound(item, intent.getStringExtra(AUDIO_FOLDER), type, soundType);
		}
		Intent broadcast = new Intent(error == null ? RINGTONE_SET : ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (error != null) {
			broadcast.putExtra(EXTRA_ERROR_MESSAGE, error);
		}
		sendBroadcast(broadcast);
	}

	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephony != null && telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/** Copies the track into MediaStore and makes it the default sound; returns null, or the error. */
	private String setSound(AudioItem item, String folder, int type, String soundType) {
		String uri = item.getUri();
		String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[?#].*$", "");
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.getTitle() != null ? item.getTitle() : name);
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		// Since Android 10 MediaStore places the file itself; before, the app writes it and names it.
		File file = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
		} else {
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			file = new File(dir, name);
			values.put(MediaStore.MediaColumns.DATA, file.getPath());
		}
		ContentResolver resolver = getContentResolver();
		Uri soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		if (soundUri == null) {
			return getString(R.string.unable_to_set_sound, soundType);
		}
		String path = (item.isAsset() && folder != null && folder.length() > 0) ? folder + "/" + uri : uri;
		try (InputStream in = item.isAsset() ? getAssets().open(path) : new URL(uri).openStream();
				OutputStream out = file != null ? new FileOutputStream(file) : resolver.openOutputStream(soundUri)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			resolver.delete(soundUri, null, null);
			return getString(R.string.unable_to_set_sound, soundType);
		}
		RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
		return null;
	}
}
