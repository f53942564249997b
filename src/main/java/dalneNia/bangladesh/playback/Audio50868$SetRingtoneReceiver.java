/*
 * Broadcast receiver the activity registers for the ringtone service's RINGTONE_SET and ERROR
 * actions; onReceive compares the action with both names and changes no state for either.
 */
package dalneNia.bangladesh.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio50868$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio50868 activity;

    public Audio50868$SetRingtoneReceiver(Audio50868 audio) {
        this.activity = audio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!"dalneNia.bangladesh.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "dalneNia.bangladesh.SetRingtoneService.ERROR".equals(action);
        }
    }
}
