package dalneNia.bangladesh.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives both RINGTONE_SET and ERROR and acts on neither.
 */
public class Podcast10119$SetRingtoneReceiver extends BroadcastReceiver {

	public Podcast10119$SetRingtoneReceiver(final Podcast10119 activity) {
		this.podcast = activity;

	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		String action = intent.getAction();

		if ("dalneNia.bangladesh.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// Nothing to do when the ringtone has been set.
		} else if ("dalneNia.bangladesh.SetRingtoneService.ERROR".equals(action)) {
			// Errors are not reported here.
		}
	}

	final Podcast10119 podcast;
}
