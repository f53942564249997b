/*
 * Receives the ring-tone service's RINGTONE_SET and ERROR broadcasts for the host activity, which
 * registers it in onStart; both branches have empty bodies, so neither action changes anything.
 */
package dalneNia.bangladesh.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio50894$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio50894 audio;

	public Audio50894$SetRingtoneReceiver(Audio50894 host) {
		audio = host;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("dalneNia.bangladesh.SetRingtoneService.RINGTONE_SET".equals(action)) {
		}
		else if ("dalneNia.bangladesh.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
