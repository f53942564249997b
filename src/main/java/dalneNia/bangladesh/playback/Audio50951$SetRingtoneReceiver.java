/*
 * Listens for the ringtone service's RINGTONE_SET and ERROR broadcasts for Audio50951, but
 * onReceive only compares the action strings and changes nothing on either.
 */
package dalneNia.bangladesh.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio50951$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio50951 audioActivity;

    public Audio50951$SetRingtoneReceiver(Audio50951 audioActivity) {
        this.audioActivity = audioActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!"dalneNia.bangladesh.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "dalneNia.bangladesh.SetRingtoneService.ERROR".equals(action);
        }
    }
}
