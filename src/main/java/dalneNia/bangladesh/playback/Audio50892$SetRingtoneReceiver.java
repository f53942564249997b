/*
 * Receives the ringtone service's success and error broadcasts and ignores both, so the user sees
 * nothing when a sound is set or fails.
 */
package dalneNia.bangladesh.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio50892$SetRingtoneReceiver extends BroadcastReceiver {
	/** Activity to receive the calls. */
	private final Audio50892 owner;

	/**
	 * Constructor.
	 */
	public Audio50892$SetRingtoneReceiver(Audio50892 audio) {
		owner = audio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if ("dalneNia.bangladesh.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// Nothing to do.
		} else if ("dalneNia.bangladesh.SetRingtoneService.ERROR".equals(action)) {
			// Show nothing
		}
	}
}
