/*
 * A receiver for the ringtone service's RINGTONE_SET and ERROR broadcasts on behalf of the
 * Audio50863 screen; onReceive compares the action and then takes no further step in either case.
 */
package dalneNia.bangladesh.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio50863$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio50863 activity;

    public Audio50863$SetRingtoneReceiver(Audio50863 audio) {
        super();
        activity = audio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!"dalneNia.bangladesh.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "dalneNia.bangladesh.SetRingtoneService.ERROR".equals(action);
        }
    }
}
