package dalneNia.bangladesh.playback;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells its callback whether all of them are gone.
 */
final class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
	private final DeleteCompleteCallback callback;

	DeleteFileTask(DeleteCompleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			File file = new File(path);
			deleted &= file.delete() || !file.exists();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onDeleteComplete(deleted);
	}
}
