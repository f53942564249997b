package dalneNia.bangladesh.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio50892$AudioCacheServiceReceiver extends BroadcastReceiver {
	/** Activity to receive the calls. */
	Audio50892 activity;

	/**
	 * Every cache broadcast is ignored; receiving one changes no state.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Nothing to do.
	}
}
